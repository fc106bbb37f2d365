/*
 * Holds face pictures by index in one shared map. Every method is synchronized, so calls from
 * different threads see one consistent map.
 */
package com.syrirex.face.uitls;

import com.syrirex.android.data.AEFaceInfo;

import java.util.HashMap;

/**
 * The pictures of the running capture, by index.
 */
public class PictureManagerUtils {
    private static final PictureManagerUtils manager = new PictureManagerUtils();
    private final HashMap<Integer, AEFaceInfo> pictures = new HashMap<>();

    public static PictureManagerUtils getPictureManager() {
        return manager;
    }

    public synchronized void addOnePictureInfo(AEFaceInfo info, int index) {
        pictures.put(index, info);
    }

    public synchronized AEFaceInfo getPictureInfo(int index) {
        // Returns null for an index that was never added or was cleared by resetPictureManager.
        return pictures.get(index);
    }

    public synchronized void resetPictureManager() {
        pictures.clear();
    }
}
