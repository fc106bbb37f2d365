package com.syrirex.android.face;

import java.io.File;

/**
 * Stand-in for the native liveness checker (no registry serves it). From the face box and the
 * points of LandmarkUtil it measures the frame: head turn (nose against the box centre), mouth
 * opening and the eyes. The asked motion (pQulityMSG) passes when the measure passes its
 * threshold; a head turned another way fails the check. pAliveStatus: -1 going on, 0 all motions
 * passed, 1 failed; pIsFirst 1 asks for the next motion.
 */
public class AliveDetect {
    private static AliveDetect mInstance = null;
    private boolean inited;
    private int passed;
    private boolean awaitingNext;
    private boolean eyesSeenOpen;

    public static AliveDetect getInstance() {
        if (mInstance == null)
            mInstance = new AliveDetect();
        return mInstance;
    }

    public long InitAliveModel(String poseModelPath, String mouthModelPath) {
        inited = new File(poseModelPath).length() > 0 && new File(mouthModelPath).length() > 0;
        return inited ? 0 : -1;
    }

    public void UnInitAliveModel() {
        inited = false;
    }

    public String getVersion() {
        return "AliveDetect stand-in 1.0";
    }

    public long DetectAliveStatus(int[] pIsFirst, int getFaceDet, int[] pQulityMSG, int[] pAliveStatus,
            double[] poseValue, byte[] buffer, int width, int height, int[] pFaceInfo, int[] pDetectTimes,
            int[] pMSGInfo, double[] poseThreshold) {
        pAliveStatus[0] = -1;
        if (!inited)
            return -1;
        if (pIsFirst[0] == 1) {
            if (!awaitingNext)
                passed = 0;
            awaitingNext = false;
            eyesSeenOpen = false;
            pIsFirst[0] = 0;
        }
        if (getFaceDet == 0)
            return 0;
        double halfW = (pFaceInfo[1] - pFaceInfo[0]) / 2.0, halfH = (pFaceInfo[3] - pFaceInfo[2]) / 2.0;
        double yaw = pFaceInfo[8] < 0 ? 0 : (pFaceInfo[8] - (pFaceInfo[0] + halfW)) / halfW;
        double pitch = pFaceInfo[9] < 0 ? 0 : (pFaceInfo[9] - (pFaceInfo[2] + halfH)) / halfH;
        double mouth = pFaceInfo[10] < 0 ? 0 : (pFaceInfo[13] - pFaceInfo[11] + 1) / (2 * halfH);
        boolean eyesOpen = pFaceInfo[4] >= 0 && pFaceInfo[6] >= 0;
        poseValue[0] = Math.abs(yaw) + Math.abs(pitch);

        int turn = 0;
        if (yaw < -poseThreshold[3])
            turn = 1;
        else if (yaw > poseThreshold[3])
            turn = 2;
        else if (pitch < -poseThreshold[2])
            turn = 3;
        else if (pitch > -poseThreshold[1])
            turn = 4;
        int asked = pQulityMSG[0];
        boolean pass;
        if (asked >= 1 && asked <= 4) {
            pass = turn == asked;
        } else if (asked == 5) {
            pass = mouth > Math.abs(poseThreshold[5]) / 4;
        } else {
            pass = eyesSeenOpen && !eyesOpen;
            eyesSeenOpen |= eyesOpen;
        }
        if (!pass && turn != 0 && asked >= 1 && asked <= 4) {
            pAliveStatus[0] = 1;
        } else if (pass && ++passed >= pDetectTimes[0]) {
            pAliveStatus[0] = 0;
        } else if (pass) {
            awaitingNext = true;
            pIsFirst[0] = 1;
        }
        return 0;
    }
}
