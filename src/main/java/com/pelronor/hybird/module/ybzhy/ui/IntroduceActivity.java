/*
 * Shows a three-page introduction and reports how it ended through the activity result. The next
 * button moves from page 1 to 2 to 3 with a fade, then finishes with RESULT_OK. The skip image
 * finishes with RESULT_OK from any page, and back finishes with RESULT_CANCELED. The step field
 * tracks the current page and decides what the next button does.
 */
package com.pelronor.hybird.module.ybzhy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

public class IntroduceActivity extends Activity {
	LinearLayout induceStep1, induceStep2, induceStep3;
	TextView induceNext;
	ImageView inducePass;

	/**
	 * Current page, 1 to 3; any other value makes the next button do nothing.
	 */
	int step=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MDResourcesUtil.getResLayoutID("activity_introduce"));
		// Reset on each creation so a recreated activity starts from page 1 again.
		step=1;
		induceStep1 = (LinearLayout) findViewById(MDResourcesUtil.getResIdID("induceStep1"));
		induceStep2 = (LinearLayout) findViewById(MDResourcesUtil.getResIdID("induceStep2"));
		induceStep3 = (LinearLayout) findViewById(MDResourcesUtil.getResIdID("induceStep3"));

		induceNext = (TextView) findViewById(MDResourcesUtil.getResIdID("induceNext"));
		induceNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(step==1){
					gotoStep2();
				}else if(step==2){
					gotoStep3();
				}else if(step==3){
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});
		inducePass = (ImageView) findViewById(MDResourcesUtil.getResIdID("inducePass"));
		inducePass.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}
	
	/**
	 * Fades page 1 out over 500 ms, then hides it and shows page 2 when the fade ends. step
	 * becomes 2 at once, before the fade finishes, so a tap during the fade already goes on to
	 * gotoStep3.
	 */
	private void gotoStep2(){
		AlphaAnimation anim = new AlphaAnimation(1,0);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				induceStep1.setVisibility(View.GONE);
				induceStep2.setVisibility(View.VISIBLE);
			}
		});
		induceStep1.startAnimation(anim);
		step = 2;
	}
	/**
	 * Same fade as gotoStep2, from page 2 to page 3; step becomes 3 immediately, so the following
	 * tap finishes the activity.
	 */
	private void gotoStep3(){
		AlphaAnimation anim = new AlphaAnimation(1,0);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				induceStep2.setVisibility(View.GONE);
				induceStep3.setVisibility(View.VISIBLE);
				// Relabels the next button on the last page, where its next tap finishes the
				// activity.
				induceNext.setText("完 成");
			}
		});
		induceStep2.startAnimation(anim);
		step = 3;
	}

	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed, which finishes the activity, so the caller receives
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
}
