/*
 * Builds a password-recovery screen entirely in code, with no layout resource. onCreate hides the
 * window title and creates a vertical root. It adds a blue title bar with a back button, then puts
 * a padded vertical content column inside a ScrollView below the bar. That column is filled with
 * one instruction text. Sizes go through DensityUtil.dip2px so that dp values become pixels for
 * the current screen.
 */
package com.pelronor.si.cd.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelronor.bcpcs.util.DensityUtil;

public class SiForgetPwd extends Activity {

    /**
     * Holds the padded content column. It is created in onCreate before the ScrollView takes it,
     * so that instruction views can be added to it afterward.
     */
    private LinearLayout contanier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because the framework rejects window feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contanier = createContanier();
        LinearLayout vg = createViewGroup();
        // The root is set as content while still empty. Views added to it afterward still appear,
        // because they join the same attached hierarchy.
        setContentView(vg);
        vg.addView(createTitle());
        ScrollView scrollView = new ScrollView(getApplicationContext());
        LinearLayout.LayoutParams psc = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(psc);
        scrollView.addView(contanier);
        vg.addView(scrollView);

        // Only the first instruction block is placed on the page.
        contanier.addView(createMehotd1());
    }

    private LinearLayout createContanier() {
        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The 16dp padding is applied to the left and right only, so the text sits in from the
        // screen edges while the top and bottom stay flush.
        int padding = DensityUtil.dip2px(getApplicationContext(), 16);
        linearLayout.setPadding(padding, 0, padding, 0);
        linearLayout.setLayoutParams(p);
        return linearLayout;
    }

    private LinearLayout createViewGroup() {
        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(p);
        return linearLayout;
    }

    private RelativeLayout createTitle() {
        RelativeLayout layout = new RelativeLayout(getApplicationContext());
        // The title bar is a fixed 48dp high, converted to pixels, and stretches across the full
        // width.
        RelativeLayout.LayoutParams prarams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(getApplicationContext(), 48));
        layout.setBackgroundColor(Color.parseColor("#003f98"));
        layout.setLayoutParams(prarams);

        Button btnLeft = new Button(getApplicationContext());
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        btnLeft.setLayoutParams(btnParams);
        btnLeft.setTextColor(Color.WHITE);
        btnLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        btnLeft.setText("返回");
        // Clearing the background leaves the button as plain white text on the bar's blue.
        btnLeft.setBackgroundDrawable(null);
        // The minimum width gives the short label a wider tap target.
        btnLeft.setMinWidth(DensityUtil.dip2px(getApplicationContext(), 80));
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SiForgetPwd.this.finish();
            }
        });
        layout.addView(btnLeft);


        TextView tvTitle = new TextView(getApplicationContext());
        // The title fills the whole bar and centers its text, so it stays centered no matter how
        // wide the button is. It is added after the button and so draws over it, but it has no
        // click listener, so taps still reach the button.
        RelativeLayout.LayoutParams tvtitleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tvTitle.setLayoutParams(tvtitleParams);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTitle.setText("找回密码");
        layout.addView(tvTitle);
        return layout;
    }

    private TextView createTextView() {
        TextView textView = new TextView(getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.parseColor("#333333"));
        // The margin is set on the params object that is already attached, and the call below
        // applies it again so that the view is laid out with a 10dp gap above.
        params.topMargin = DensityUtil.dip2px(getApplicationContext(), 10);
        textView.setLayoutParams(params);
        return textView;
    }

    private View createMehotd1() {
        TextView tv = createTextView();
        // The leading full-width spaces act as a paragraph indent.
        tv.setText("　　本人持社保卡、身份证（户口本）原件到成都市任意社保经办机构申请重置查询密码");

        return tv;
    }

    private View createMehotd2() {
        // Lays out a horizontal row at full width that holds the text-message instruction.
        LinearLayout group = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams prarams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        group.setOrientation(LinearLayout.HORIZONTAL);
        group.setLayoutParams(prarams);
        TextView tv1 = createTextView();
        tv1.setText("2、编辑短信SK加社保卡编码和身份证后八位,发送到10600000(如：SK01234567812345678) (通道费：1元/条)");
        TextView tv2 = createTextView();
        tv2.setText("10600000");
        TextView tv3 = createTextView();
        tv3.setText("(如：SK01234567812345678) (通道费：1元/条");
        group.addView(tv1);
        return group;
    }


    private View createMehotd3() {
        // Lays out a horizontal row at full width that holds the phone-contact instruction.
        LinearLayout group = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams prarams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        group.setOrientation(LinearLayout.HORIZONTAL);
        group.setLayoutParams(prarams);
        TextView tv1 = createTextView();
        tv1.setText("3、可拨打咨询电话：028-55550123 进行查询");
        group.addView(tv1);
        return group;

    }
}
