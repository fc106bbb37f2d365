/*
 * A singleton that reads each capture setting from SettingData at the moment it is asked, so a
 * changed setting applies on the next call.
 */
package com.syrirex.face;

import com.pelronor.hybird.module.ybzhy.data.SettingData;

/**
 * What the capture asks for, from SettingData.
 */
public class AEFacePack {
    private static final AEFacePack mInstance = new AEFacePack();

    public static AEFacePack getInstance() {
        return mInstance;
    }

    /** Pictures to collect: the pose count without liveness, the one key frame with it. */
    public int getPictureNumber() {
        // With liveness on, one frame is collected whatever the pose count. For example, a pose
        // count of 5 gives 5 with liveness off and 1 with it on.
        return isAliveOff() ? SettingData.getInstance().getPoseNum() : 1;
    }

    public boolean isModelAllSide() {
        return SettingData.getInstance().isSideMotion();
    }

    public boolean isAliveOff() {
        return !SettingData.getInstance().isAlive();
    }

    public int getAliveMotions() {
        return SettingData.getInstance().getAliveMotionNum();
    }

    public int getAliveFirstMotion() {
        return SettingData.getInstance().getAliveFirstMotion();
    }

    /** Seconds for one motion. */
    public int getMotionTime() {
        return SettingData.getInstance().getSingleAliveMotionTime();
    }
}
