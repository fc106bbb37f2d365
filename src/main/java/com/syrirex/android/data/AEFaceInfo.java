/*
 * A plain data holder that the decode thread passes to the activity. cutFaceImage crops the
 * one-byte-per-pixel picture to the face box in place.
 */
package com.syrirex.android.data;

import android.graphics.Rect;

/**
 * A checked frame: its gray plane, and the picture kept of it (imgByteA, a gray image of
 * imgWidth x imgHeight) with the face box in it.
 */
public class AEFaceInfo {
    public boolean isAlive;
    public byte[] grayByteA;
    public int width;
    public int height;
    public byte[] imgByteA;
    public Rect imgRect;
    public int imgWidth;
    public int imgHeight;
    public int direction;

    /** Cuts the picture down to the face box. */
    public void cutFaceImage() {
        if (imgByteA == null || imgRect == null)
            return;
        int w = imgRect.width(), h = imgRect.height();
        byte[] face = new byte[w * h];
        for (int y = 0; y < h; y++)
            System.arraycopy(imgByteA, (imgRect.top + y) * imgWidth + imgRect.left, face, y * w, w);
        imgByteA = face;
        imgWidth = w;
        imgHeight = h;
        imgRect = new Rect(0, 0, w, h);
    }
}
