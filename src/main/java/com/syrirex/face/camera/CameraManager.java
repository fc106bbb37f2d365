/*
 * A single process-wide owner of the legacy Camera; every method is synchronized on it. Calls go
 * in this order: openDriver, startPreview, any number of one-shot frame or focus requests, then
 * stopPreview and closeDriver. Requests made while no preview is running are skipped without
 * notice.
 */
package com.syrirex.face.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The camera of the capture: opened on a preview surface, it hands single preview frames
 * (NV21) and auto-focus results to handlers.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500;
    private static final CameraManager cameraManager = new CameraManager();
    private Camera camera;
    private boolean previewing;

    public static CameraManager get() {
        return cameraManager;
    }

    public synchronized void openDriver(SurfaceHolder holder, int cameraId) throws IOException {
        // An already open camera is reused, so calling again only moves the preview to a new
        // surface, and cameraId is then ignored.
        if (camera == null) {
            camera = Camera.open(cameraId);
        }
        camera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            // Resetting previewing as well lets a later open start the preview again.
            camera = null;
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame goes to handler as message: obj the NV21 bytes, arg1 width, arg2 height. */
    public synchronized void requestPreviewFrame(final Handler handler, final int message) {
        if (camera == null || !previewing)
            return;
        // One-shot: each request yields at most one frame, so whoever wants a stream must ask
        // again for every frame.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The size comes from the camera's parameters at the moment the frame is
                // delivered.
                Camera.Size size = camera.getParameters().getPreviewSize();
                handler.obtainMessage(message, size.width, size.height, data).sendToTarget();
            }
        });
    }

    public synchronized void requestAutoFocus(final Handler handler, final int message) {
        if (camera == null || !previewing)
            return;
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // The message is sent 1500 ms after focusing completes, and obj is the boxed
                // success flag.
                handler.sendMessageDelayed(handler.obtainMessage(message, success), AUTO_FOCUS_INTERVAL_MS);
            }
        });
    }
}
