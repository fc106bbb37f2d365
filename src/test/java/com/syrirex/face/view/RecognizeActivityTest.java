package com.syrirex.face.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.pelronor.hybird.module.ybzhy.data.SettingData;
import com.pelronor.hybird.module.ybzhy.ui.IntroduceActivity;
import com.pelronor.hysb.R;
import com.syrirex.face.camera.CameraManager;
import com.syrirex.face.camera.CaptureActivityHandler;
import com.syrirex.face.camera.DecodeThread;
import com.syrirex.sdk.AEFaceAlive;
import com.syrirex.sdk.AEFaceAliveListener;
import com.syrirex.sdk.AEFaceMark;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecognizeActivityTest {
    static final int W = 160, H = 120;
    static final int BLANK = -1, FRONT = 0, EYES_CLOSED = 7, MOUTH_AJAR = 8;
    private ActivityController<RecognizeActivity> controller;
    private RecognizeActivity activity;

    /** An NV21 frame: a bright face (40..120, 20..100) with dark eyes, nose and mouth, posed. */
    static byte[] frame(int pose) {
        byte[] data = new byte[W * H * 3 / 2];
        Arrays.fill(data, (byte) 60);
        Arrays.fill(data, W * H, data.length, (byte) 128);
        if (pose == BLANK)
            return data;
        fill(data, 40, 120, 20, 100, 200);
        if (pose != EYES_CLOSED && pose != AEFaceAlive.POSE_EYE_BLINK) {
            fill(data, 55, 61, 34, 38, 0);
            fill(data, 99, 105, 34, 38, 0);
        }
        int dx = pose == AEFaceAlive.POSE_FACE_LEFT ? -20 : pose == AEFaceAlive.POSE_FACE_RIGHT ? 20 : 0;
        int dy = pose == AEFaceAlive.POSE_FACE_UP ? -10 : pose == AEFaceAlive.POSE_FACE_DOWN ? 10 : 0;
        fill(data, 77 + dx, 83 + dx, 57 + dy, 63 + dy, 0);
        fill(data, 70, 90, 82, pose == AEFaceAlive.POSE_MOUTH_OPEN ? 98 : pose == MOUTH_AJAR ? 94 : 84, 0);
        return data;
    }

    private static void fill(byte[] data, int x0, int x1, int y0, int y1, int value) {
        for (int y = y0; y < y1; y++)
            Arrays.fill(data, y * W + x0, y * W + x1, (byte) value);
    }

    private void start(boolean introduce) throws Exception {
        SettingData.getInstance().setIntroduce(introduce);
        controller = Robolectric.buildActivity(RecognizeActivity.class).setup();
        activity = controller.get();
        if (introduce)
            return;
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(holder);
        Camera.Parameters parameters = camera().getParameters();
        parameters.setPreviewSize(W, H);
        camera().setParameters(parameters);
    }

    private static Camera camera() throws Exception {
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(CameraManager.get());
    }

    /** Hands a preview frame to the camera's waiting callback and lets the capture handle it. */
    private void feed(int pose) throws Exception {
        shadowOf(camera()).invokePreviewCallback(frame(pose));
        Field field = CaptureActivityHandler.class.getDeclaredField("decodeThread");
        field.setAccessible(true);
        CountDownLatch decoded = new CountDownLatch(1);
        ((DecodeThread) field.get(activity.getHandler())).getHandler().post(decoded::countDown);
        assertTrue(decoded.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("frame " + pose + " -> hint " + hint() + (activity.isFinishing()
                ? ", result " + shadowOf(activity).getResultCode() : ""));
    }

    private String hint() {
        return ((TextView) activity.findViewById(R.id.tvCheckHint)).getText().toString();
    }

    private int asked() {
        return ((CaptureActivityHandler) activity.getHandler()).getCurPos();
    }

    @Test
    public void introduceFirstThenEveryMotionPassesWithTheKeyFramePicture() throws Exception {
        start(true);
        Intent intro = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IntroduceActivity.class.getName(), intro.getComponent().getClassName());
        shadowOf(activity).receiveResult(intro, Activity.RESULT_OK, null);
        start(false);

        feed(BLANK);
        assertEquals("未检测到人脸，请正对屏幕", hint());
        feed(FRONT);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.faceRect).getVisibility());
        assertEquals(AEFaceAlive.POSE_EYE_BLINK, asked());
        assertEquals("请眨眨眼", hint());
        assertEquals("8", ((TextView) activity.findViewById(R.id.tvRecogTimeCountdown)).getText().toString());
        feed(FRONT);
        feed(EYES_CLOSED);
        int second = asked();
        assertTrue(second >= 1 && second <= 5);
        feed(second);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(80, result.getIntExtra("width", 0));
        assertEquals(80 * 80, result.getByteArrayExtra("picture").length);
        controller.destroy();
    }

    @Test
    public void aFrameWithNoFaceHidesTheFaceBox() throws Exception {
        start(false);
        View box = activity.findViewById(R.id.faceRect);
        feed(FRONT);
        assertEquals(View.VISIBLE, box.getVisibility());
        feed(BLANK);
        assertEquals(View.GONE, box.getVisibility());
        feed(FRONT);
        assertEquals(View.VISIBLE, box.getVisibility());
        controller.destroy();
    }

    @Test
    public void aWrongTurnATimeoutOrAQuitEndsTheCapture() throws Exception {
        SettingData.getInstance().setFirstMotion(AEFaceAlive.POSE_FACE_LEFT);
        start(false);
        feed(FRONT);
        assertEquals("请向左转头", hint());
        feed(AEFaceAlive.POSE_FACE_RIGHT);
        assertEquals("活体检测未通过", hint());
        assertEquals(RecognizeActivity.RESULT_FAIL, shadowOf(activity).getResultCode());
        controller.destroy();

        start(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("采集超时", hint());
        assertEquals(RecognizeActivity.RESULT_FAIL, shadowOf(activity).getResultCode());
        controller.destroy();

        start(false);
        activity.findViewById(R.id.ivReturn).performClick();
        assertEquals("已取消采集", hint());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        controller.destroy();

        start(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void withoutLivenessThePicturesAreCollected() throws Exception {
        SettingData.getInstance().setAlive(false);
        start(false);
        feed(FRONT);
        feed(FRONT);
        assertTrue(!activity.isFinishing());
        feed(AEFaceAlive.POSE_FACE_LEFT);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        controller.destroy();
    }

    @Test
    public void sdkDrivesItsListenerWithTheMotionCountOfEachForm() {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        AEFaceAlive alive = AEFaceAlive.getInstance();
        assertEquals(0, alive.AEYE_Alive_InitVIS(RuntimeEnvironment.getApplication(), null));
        assertEquals(0, AEFaceMark.getInstance().AEYE_FaceMark_Init(RuntimeEnvironment.getApplication(), null));
        assertTrue(new File(files, "facepose_model.dat").exists() && new File(files, "mark_model.dat").exists());
        assertNotNull(alive.AEYE_Alive_GetVersionVIS());
        assertNotNull(AEFaceMark.getInstance().AEYE_FaceMark_GetVersion());

        List<String> heard = new ArrayList<>();
        int[] poses = {AEFaceAlive.POSE_FACE_LEFT, AEFaceAlive.POSE_FACE_LEFT, AEFaceAlive.POSE_FACE_DOWN,
                AEFaceAlive.POSE_FACE_LEFT, AEFaceAlive.POSE_MOUTH_OPEN};
        alive.AEYE_Alive_setAliveListenerVIS(new AEFaceAliveListener() {
            int next;

            @Override
            public int onAlivePose(int orientation, boolean bSuccess) {
                heard.add("pose");
                return poses[next++ % poses.length];
            }

            @Override
            public void onAliveFrame(int action, double score, Object frameResult) {
            }

            @Override
            public int onAliveFinish(int reason, Object highPictureBuffer) {
                heard.add("finish " + reason);
                return 0;
            }
        });
        alive.AEYE_Alive_setAliveParamVIS(1);
        check(FRONT, AEFaceAlive.POSE_FACE_LEFT);
        assertEquals("[pose, finish 0]", heard.toString());

        heard.clear();
        alive.AEYE_Alive_setAliveParamVIS(1, 3);
        check(FRONT, AEFaceAlive.POSE_FACE_RIGHT);
        assertEquals("[pose, finish 1]", heard.toString());

        heard.clear();
        Bundle threshold = new Bundle();
        threshold.putDoubleArray("threshold", new double[] {-0.174, -0.1919, 0.1919, 0.3, 1.3, -0.55, -2.7, 0.75});
        alive.AEYE_Alive_setAliveParamVIS(2, threshold);
        check(FRONT, AEFaceAlive.POSE_FACE_DOWN);
        assertEquals("[pose, pose]", heard.toString());
        check(AEFaceAlive.POSE_FACE_LEFT);
        assertEquals("[pose, pose, finish 0]", heard.toString());
        assertEquals(AEFaceAlive.ERROR_END, check(FRONT));

        heard.clear();
        alive.AEYE_Alive_setAliveParamVIS(1, 3);
        check(FRONT, MOUTH_AJAR);
        assertEquals("[pose]", heard.toString());
        check(AEFaceAlive.POSE_MOUTH_OPEN);
        assertEquals("[pose, finish 0]", heard.toString());
        assertEquals(0, alive.AEYE_Alive_DestoryVIS());
    }

    private static long check(int... frames) {
        long status = 0;
        for (int pose : frames) {
            byte[] gray = Arrays.copyOf(frame(pose), W * H);
            android.graphics.Rect face = com.syrirex.sdk.AEFaceDetect.getInstance().AEYE_FaceDetect(gray, W, H);
            int[] points = new int[36];
            AEFaceMark.getInstance().AEYE_FaceMark(gray, W, H, face, points);
            status = AEFaceAlive.getInstance().AEYE_Alive_DetectVIS(gray, W, H, face, points, null);
        }
        return status;
    }
}
