package com.syrirex.sdk;

import android.graphics.Rect;

/**
 * Stand-in for the native face detector (no registry serves it). It finds the face as the box of
 * the pixels clearly brighter than the frame's mean; a frame without such a region has no face.
 */
public class AEFaceDetect {
    private static AEFaceDetect mInstance = null;

    public static AEFaceDetect getInstance() {
        if (mInstance == null)
            mInstance = new AEFaceDetect();
        return mInstance;
    }

    /** The face box in a gray frame, or null when it holds no face. */
    public Rect AEYE_FaceDetect(byte[] gray, int width, int height) {
        long sum = 0;
        for (int i = 0; i < width * height; i++)
            sum += gray[i] & 0xff;
        int mean = (int) (sum / (width * height));
        int left = width, top = height, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((gray[y * width + x] & 0xff) > mean + 40) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (count < width * height / 50)
            return null;
        return new Rect(left, top, right + 1, bottom + 1);
    }
}
