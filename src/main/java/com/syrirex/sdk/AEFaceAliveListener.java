package com.syrirex.sdk;

/**
 * 活体检测回调
 */
public interface AEFaceAliveListener {
    /** A motion passed (or the check restarts with orientation 0): returns the next motion. */
    int onAlivePose(int orientation, boolean bSuccess);

    /** A checked frame of the current motion and its score (lower is more frontal). */
    void onAliveFrame(int action, double score, Object frameResult);

    /** The check ended: reason 0 passed, 1 failed, ERROR_PARAM bad input. */
    int onAliveFinish(int reason, Object highPictureBuffer);
}
