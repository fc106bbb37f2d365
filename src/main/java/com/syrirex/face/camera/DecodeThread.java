/*
 * Runs its own Looper so preview frames are analysed off the main thread, and reports results to
 * RecognizeActivity's handler by message. Processing is a loop: each decode asks CameraManager for
 * the next frame only while it still wants more, so the loop stops simply by not asking.
 * getHandler blocks until run has created the handler.
 */
package com.syrirex.face.camera;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelronor.hybird.module.ybzhy.data.SettingData;
import com.syrirex.android.data.AEFaceInfo;
import com.syrirex.face.AEFacePack;
import com.syrirex.face.view.RecognizeActivity;
import com.syrirex.sdk.AEFaceAlive;
import com.syrirex.sdk.AEFaceDetect;
import com.syrirex.sdk.AEFaceMark;

import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames off the main thread: finds the face, shows its box, marks it and checks
 * liveness; without liveness each face frame is a picture.
 */
public final class DecodeThread extends Thread {
    private final RecognizeActivity activity;
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;
    private boolean paramsSet;
    /**
     * Counts the frames already sent as pictures while liveness is off; resetData clears it.
     */
    private int pictures;
    /**
     * Set by start_one_pose so that only the next face frame goes out, under message code 18.
     */
    private boolean oneSide;

    public DecodeThread(RecognizeActivity activity) {
        this.activity = activity;
    }

    public Handler getHandler() {
        try {
            // Waits for run to count the latch down, which happens only after the handler is
            // assigned. If the wait is interrupted, the interrupt flag is restored and the handler
            // may still be null.
            handlerInitLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // For decode, obj holds the frame bytes, arg1 the width and arg2 the height, as
                // CameraManager.requestPreviewFrame sends them.
                if (message.what == R.id.decode) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == R.id.resetData) {
                    paramsSet = false;
                    pictures = 0;
                } else if (message.what == R.id.start_one_pose) {
                    oneSide = true;
                    CameraManager.get().requestPreviewFrame(this, R.id.decode);
                } else if (message.what == R.id.quit) {
                    Looper.myLooper().quit();
                }
            }
        };
        handlerInitLatch.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, final int width, final int height) {
        Handler result = activity.getHandler();
        byte[] gray = new byte[width * height];
        // Only the first width*height bytes, the luminance plane of NV21, are kept as the gray
        // image.
        System.arraycopy(data, 0, gray, 0, gray.length);
        Rect face = AEFaceDetect.getInstance().AEYE_FaceDetect(gray, width, height);
        // With no face, the overlay is cleared and a failure is reported, and this path asks for
        // no new frame.
        if (face == null) {
            result.post(new Runnable() {
                @Override
                public void run() {
                    activity.showFaceRect(new Rect(), width, height, false);
                }
            });
            activity.showHint("face_no_detected", 0);
            result.sendEmptyMessage(R.id.msg_frame_failure);
            return;
        }
        Message.obtain(result, R.id.msg_draw_success, width, height, face).sendToTarget();
        AEFaceInfo info = new AEFaceInfo();
        info.grayByteA = gray;
        info.width = width;
        info.height = height;
        info.imgByteA = gray;
        info.imgRect = face;
        info.imgWidth = width;
        info.imgHeight = height;
        info.direction = SettingData.getInstance().getCameraId();
        // Three paths: a one-pose request, capture with liveness off, or the liveness check.
        if (oneSide) {
            oneSide = false;
            info.isAlive = true;
            Message.obtain(result, 18, info).sendToTarget();
        } else if (AEFacePack.getInstance().isAliveOff()) {
            info.isAlive = true;
            Message.obtain(result, R.id.msg_frame_success, info).sendToTarget();
            // For example, with a picture number of 3, pictures goes to 1 and 2 with a new request
            // each time, and at 3 no further frame is requested.
            if (++pictures < AEFacePack.getInstance().getPictureNumber())
                CameraManager.get().requestPreviewFrame(handler, R.id.decode);
        } else {
            // Liveness parameters are set once per session, before the first check; resetData
            // makes the next session set them again.
            if (!paramsSet) {
                paramsSet = true;
                AEFaceAlive.getInstance().AEYE_Alive_setAliveParamVIS(AEFacePack.getInstance().getAliveMotions(),
                        SettingData.getInstance().getAliveLevel());
            }
            int[] points = new int[36];
            AEFaceMark.getInstance().AEYE_FaceMark(gray, width, height, face, points);
            long status = AEFaceAlive.getInstance().AEYE_Alive_DetectVIS(gray, width, height, face, points, info);
            // Any other status keeps frames coming; ERROR_END or ERROR_PARAM stops the loop.
            if (status != AEFaceAlive.ERROR_END && status != AEFaceAlive.ERROR_PARAM)
                CameraManager.get().requestPreviewFrame(handler, R.id.decode);
        }
    }
}
