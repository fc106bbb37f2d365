/*
 * Runs the face-capture screen. onCreate initialises the AEFaceAlive and AEFaceMark engines, then
 * either waits for IntroduceActivity or registers for the preview surface. The camera is opened, a
 * CaptureActivityHandler started and the countdown begun only once that surface exists. The public
 * methods serve code holding this activity, such as the handler it is passed to: motion prompts,
 * the face box, decode state, timer restarts, and a success or fail finish. stopCapture tears down
 * the timer, handler and camera, and runs from surfaceDestroyed, onDestroy and each finish path.
 */
package com.syrirex.face.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelronor.hybird.module.ybzhy.data.SettingData;
import com.pelronor.hybird.module.ybzhy.ui.IntroduceActivity;
import com.pelronor.hysb.R;
import com.syrirex.android.data.AEFaceInfo;
import com.syrirex.face.camera.CameraManager;
import com.syrirex.face.camera.CaptureActivityHandler;
import com.syrirex.face.uitls.PictureManagerUtils;
import com.syrirex.sdk.AEFaceAlive;
import com.syrirex.sdk.AEFaceMark;

/**
 * The face capture screen: the introduction first when SettingData asks for it, then the camera
 * preview, the motions to make with their countdown, and the result: RESULT_OK with the face
 * picture ("picture", a gray image of "width" x "height"), RESULT_FIRST_USER when the capture
 * failed, RESULT_CANCELED when the user left.
 */
public class RecognizeActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Same value as RESULT_FIRST_USER, so callers may test either name.
     */
    public static final int RESULT_FAIL = RESULT_FIRST_USER;
    private static final int REQUEST_INTRODUCE = 1;
    /** By pose (AEFaceAlive.POSE_FACE_LEFT to POSE_EYE_BLINK): its animation, sound and hint. */
    private static final int[] POSE_ANIMS = {0, R.anim.animation_left, R.anim.animation_right,
            R.anim.animation_up, R.anim.animation_down, R.anim.animation_mouth, R.anim.animation_eye};
    /**
     * Parallel to POSE_ANIMS. Slot 0 is empty in all three arrays, so a pose must be 1 to 6, and
     * the arrays must keep the same length and order.
     */
    private static final int[] POSE_SOUNDS = {0, R.raw.left, R.raw.right, R.raw.up, R.raw.down, R.raw.mouth, R.raw.eye};
    /**
     * Names of string resources, resolved at run time in showHint. face_blick must match its
     * resource name exactly.
     */
    private static final String[] POSE_HINTS = {null, "face_left", "face_right", "face_up", "face_down",
            "face_mouth", "face_blick"};

    private CaptureActivityHandler handler;
    private SurfaceView previewView;
    private View faceRect;
    private TextView tvCheckHint;
    private TextView tvCountdown;
    private ImageView movies;
    /**
     * At most one countdown exists. restartTimer cancels the old one before starting another, so
     * only one onFinish can fail the capture.
     */
    private CountDownTimer timer;
    /**
     * True while frames are being decoded; showFaceRect keeps the box hidden whenever it is false.
     */
    private boolean decoding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recognize);
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        faceRect = findViewById(R.id.faceRect);
        tvCheckHint = (TextView) findViewById(R.id.tvCheckHint);
        tvCountdown = (TextView) findViewById(R.id.tvRecogTimeCountdown);
        movies = (ImageView) findViewById(R.id.movies);
        findViewById(R.id.ivReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHint("user_cancel", 0);
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Both engines are initialised once here and destroyed in onDestroy, whichever way the
        // screen ends.
        AEFaceAlive.getInstance().AEYE_Alive_InitVIS(this, null);
        AEFaceMark.getInstance().AEYE_FaceMark_Init(this, null);
        // With the introduction on, capture waits for its result in onActivityResult; otherwise it
        // starts at once.
        if (SettingData.getInstance().isIntroduce()) {
            startActivityForResult(new Intent(this, IntroduceActivity.class), REQUEST_INTRODUCE);
        } else {
            startCapture();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the introduction's result matters here. Anything but RESULT_OK, including the back
        // key's default RESULT_CANCELED, cancels the whole capture.
        if (requestCode != REQUEST_INTRODUCE)
            return;
        if (resultCode == RESULT_OK) {
            startCapture();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void startCapture() {
        // Opening the camera needs a surface, so this only registers for surfaceCreated; nothing
        // starts until the surface exists.
        previewView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Any failure to open the camera shows the camera_error hint and returns before the
            // handler and timer are made, so getHandler stays null.
            CameraManager.get().openDriver(holder, SettingData.getInstance().getCameraId());
        } catch (Exception e) {
            showHint("camera_error", -1);
            return;
        }
        handler = new CaptureActivityHandler(this);
        // Preview first, then decoding, then the countdown from the configured timeout in seconds.
        handler.startPreview();
        handler.restartPreviewAndDecode();
        restartTimer(SettingData.getInstance().getTimeout());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCapture();
    }

    /**
     * The timer is cancelled first so it cannot fail a capture that has already ended, then the
     * handler quits, then the camera closes. Setting handler to null makes a repeated call skip
     * quitSynchronously.
     */
    private void stopCapture() {
        if (timer != null)
            timer.cancel();
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        stopCapture();
        AEFaceAlive.getInstance().AEYE_Alive_DestoryVIS();
        AEFaceMark.getInstance().AEYE_FaceMark_Destory();
        super.onDestroy();
    }

    public Handler getHandler() {
        return handler;
    }

    public void finishActivityBySuccessful() {
        // Reads picture 0 from the shared PictureManagerUtils, so it must have been stored under
        // index 0 before this is called.
        AEFaceInfo picture = PictureManagerUtils.getPictureManager().getPictureInfo(0);
        showHint("capture_success", 0);
        setResult(RESULT_OK, new Intent().putExtra("picture", picture.imgByteA)
                .putExtra("width", picture.imgWidth).putExtra("height", picture.imgHeight));
        stopCapture();
        finish();
    }

    public void finishActivityByFail() {
        setResult(RESULT_FAIL);
        stopCapture();
        finish();
    }

    /** Shows the face box of a frame of frameWidth x frameHeight over the preview. */
    public void showFaceRect(Rect rect, int frameWidth, int frameHeight, boolean found) {
        // Scales frame coordinates to the preview's size. For example, a 1080-pixel-wide preview
        // over a 640-pixel frame gives sx = 1.6875, so a box at left 100 gets a left margin of
        // (int) 168.75 = 168.
        float sx = (float) previewView.getWidth() / frameWidth, sy = (float) previewView.getHeight() / frameHeight;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rect.width() * sx), (int) (rect.height() * sy));
        params.leftMargin = (int) (rect.left * sx);
        params.topMargin = (int) (rect.top * sy);
        faceRect.setLayoutParams(params);
        // The box is laid out on every call but shown only when a face is found and decoding is
        // on.
        faceRect.setVisibility(found && decoding ? View.VISIBLE : View.GONE);
    }

    public void resetData() {
        // Touches views directly, so this and the other view methods that do not use runOnUiThread
        // must be called on the main thread.
        faceRect.setVisibility(View.GONE);
        tvCheckHint.setText("");
    }

    public void setDecodeStatus(boolean decoding) {
        this.decoding = decoding;
        if (!decoding)
            faceRect.setVisibility(View.GONE);
    }

    /** Prompts a motion: its animation, its hint and, with voice on, its sound. */
    public void setMovie(int pose, boolean voice) {
        // The resource must be an animation-list, since the background is cast to
        // AnimationDrawable and started.
        movies.setBackgroundResource(POSE_ANIMS[pose]);
        ((AnimationDrawable) movies.getBackground()).start();
        showHint(POSE_HINTS[pose], 0);
        // Sound needs both the caller's flag and the voice setting.
        if (voice && SettingData.getInstance().isVoice()) {
            MediaPlayer player = MediaPlayer.create(this, POSE_SOUNDS[pose]);
            // create returns null when no player can be made, and the prompt then stays silent.
            // Each player releases itself when it completes.
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            }
        }
    }

    /** Starts the countdown again; when it runs out the capture fails. Any thread may call it. */
    public void restartTimer(final int seconds) {
        // The work is posted to the main thread, so the timer is created there, calls back there,
        // and touches views safely from any caller.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timer != null)
                    timer.cancel();
                tvCountdown.setText(String.valueOf(seconds));
                // seconds * 1000L is a long product, so large timeouts do not overflow an int.
                timer = new CountDownTimer(seconds * 1000L, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Rounds up to whole seconds: with 4500 ms left it shows (4500 + 999) /
                        // 1000 = 5.
                        tvCountdown.setText(String.valueOf((millisUntilFinished + 999) / 1000));
                    }

                    @Override
                    public void onFinish() {
                        tvCountdown.setText("0");
                        showHint("recog_timeout", -1);
                        // Running out of time fails the capture with RESULT_FAIL.
                        finishActivityByFail();
                    }
                }.start();
            }
        });
    }

    /** Shows the string named name; a negative kind shows it as an error. Any thread may call it. */
    public void showHint(final String name, final int kind) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getIdentifier looks the name up among this package's strings at run time, so
                // every name passed in must exist as a string resource.
                tvCheckHint.setText(getResources().getIdentifier(name, "string", getPackageName()));
                // A negative kind uses the error colour #ff5252; zero or positive uses white.
                tvCheckHint.setTextColor(kind < 0 ? Color.parseColor("#ff5252") : Color.WHITE);
            }
        });
    }
}
