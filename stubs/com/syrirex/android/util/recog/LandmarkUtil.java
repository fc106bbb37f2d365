package com.syrirex.android.util.recog;

import java.io.File;

/**
 * Stand-in for the native landmark locator (no registry serves it). Within the face box it takes
 * the dark features: the eyes in the upper third, the nose in the middle third and the mouth in
 * the lower third. Out come 18 points (x, y): 0 left eye, 1 right eye ((-1, -1) when closed),
 * 2 nose, 3 mouth top, 4 mouth bottom, 5 to 8 the box corners, the rest the box centre.
 */
public class LandmarkUtil {
    private static LandmarkUtil mInstance = null;
    private boolean inited;

    public static LandmarkUtil getInstance() {
        if (mInstance == null)
            mInstance = new LandmarkUtil();
        return mInstance;
    }

    public String getVersion() {
        return "LandmarkUtil stand-in 1.0";
    }

    public boolean DetectionInit(String modelPath) {
        inited = modelPath != null && new File(modelPath).length() > 0;
        return inited;
    }

    public void DetectionDestroy() {
        inited = false;
    }

    public void DetectLandmarks(byte[] gray, int width, int height, int left, int right, int top, int bottom, int[] out) {
        int third = (bottom - top) / 3;
        int midX = (left + right) / 2;
        int[] leftEye = dark(gray, width, left, midX, top, top + third);
        int[] rightEye = dark(gray, width, midX, right, top, top + third);
        int[] nose = dark(gray, width, left, right, top + third, top + 2 * third);
        int[] mouth = dark(gray, width, left, right, top + 2 * third, bottom);
        int[] points = {leftEye[0], leftEye[1], rightEye[0], rightEye[1], nose[0], nose[1],
                mouth[0], mouth[2], mouth[0], mouth[3], left, top, right, top, left, bottom, right, bottom};
        for (int i = 0; i < out.length; i++)
            out[i] = i < points.length ? points[i] : (i % 2 == 0 ? midX : (top + bottom) / 2);
    }

    /** Centroid x, y and the top and bottom rows of the dark pixels of a region; -1 when none. */
    private static int[] dark(byte[] gray, int width, int x0, int x1, int y0, int y1) {
        long sx = 0, sy = 0;
        int n = 0, first = -1, last = -1;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((gray[y * width + x] & 0xff) < 100) {
                    sx += x;
                    sy += y;
                    n++;
                    if (first < 0)
                        first = y;
                    last = y;
                }
            }
        }
        return n == 0 ? new int[] {-1, -1, -1, -1} : new int[] {(int) (sx / n), (int) (sy / n), first, last};
    }
}
