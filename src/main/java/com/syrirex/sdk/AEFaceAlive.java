/*
 * Drives liveness detection frame by frame through AliveDetect, behind a lazily created singleton.
 * The call order is AEYE_Alive_InitVIS to copy and load the two models, then setting the listener,
 * then one setAliveParamVIS overload to reset state, then AEYE_Alive_DetectVIS once per frame
 * until it returns ERROR_END, and finally DestoryVIS. The listener must be set before
 * setAliveParamVIS, because that overload asks it for the first pose. State lives in one-element
 * int arrays that DetectAliveStatus reads and writes in place. The listener picks each pose
 * through onAlivePose, receives per-frame values through onAliveFrame and gets the outcome through
 * onAliveFinish.
 */
package com.syrirex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.syrirex.android.config.ConfigData;
import com.syrirex.android.data.AEFaceInfo;
import com.syrirex.android.face.AliveDetect;

public class AEFaceAlive {
    private static AEFaceAlive mInstance = null;
    private AEFaceAliveListener mListener = null;
    private AEFaceAliveOnlineListener mOnlineListener = null;
    private int mOnlineTotal = 0;
    private int mOnlineOut = 0;
    private AEFaceInfo mInfo;

    private static final int FALSE = 0;
    private static final int TRUE = 1;

    /**
     * Negative codes returned by DetectVIS; ERROR_PARAM is also passed to onAliveFinish before the
     * session ends.
     */
    public static final int ERROR_PARAM = -31;
    public static final int ERROR_END = -32;

    public static final int POSE_FACE_LEFT = 1;
    public static final int POSE_FACE_RIGHT = 2;
    public static final int POSE_FACE_UP = 3;
    public static final int POSE_FACE_DOWN = 4;
    public static final int POSE_MOUTH_OPEN = 5;
    public static final int POSE_EYE_BLINK = 6;

    /**
     * Returned for the warm-up frame after a reset and whenever the listener switches to a new
     * pose.
     */
    public static final int RETURN_NEXT = 10;

    /**
     * Once true, every DetectVIS call returns ERROR_END until a setAliveParamVIS overload clears
     * it.
     */
    private boolean mEnd = false;

    /**
     * Indexes into the 8-value threshold array; any custom array must have exactly THRESHOLD_NUM
     * entries to be accepted.
     */
    public static final int THRESHOLD_DOWNPRE = 0;
    public static final int THRESHOLD_DOWNMAXMIN = 1;
    public static final int THRESHOLD_UP = 2;
    public static final int THRESHOLD_LEFTRIGHT = 3;
    public static final int THRESHOLD_MOUTHCLOSE = 4;
    public static final int THRESHOLD_MOUTHOPEN = 5;
    public static final int THRESHOLD_EYECLOSE = 6;
    public static final int THRESHOLD_EYEOPEN = 7;
    public static final int THRESHOLD_NUM = 8;

    private int mCurPose = -1;
    private boolean isFirst = true;

    /**
     * One-element arrays used as in/out cells for DetectAliveStatus. pQulityMSG carries the
     * current pose, pIsFirst flips back to 1 when a pose is done, and pMSGInfo holds the level,
     * default 1.
     */
    private int[] pQulityMSG = {1};
    private int[] pAliveStatus = {1};
    private int[] pIsFirst = {1};
    private int[] pDetectTimes = {1};
    private int[] pMSGInfo = {1};

    /**
     * Holds the four box edges (left, right, top, bottom) followed by the 36 landmark values.
     */
    private int[] pFaceInfo = new int[40];
    private double[] poseValue = {1.0};

    private int  getFaceDet;

    /**
     * Null until a custom array or a level is set; the first detect frame then falls back to the
     * row for the level in pMSGInfo[0].
     */
    private double[] poseThreshold = null;        //动作阈值

    // 各检测等级（1~3）对应的默认阈值
    private final double[][] poseThresholdLevel = {{-0.122, -0.174, 0.174532, 0.27, 1.3, -0.25, -2.7, 0.75},
            {       -0.174, -0.1919,    0.1919, 0.3,   1.3, -0.55, -2.7, 0.75},
            {       -0.1919,    -0.1919,    0.2323, 0.35,  1.3, -0.75, -2.8, 0.95}};

    public static AEFaceAlive getInstance() {
        if (mInstance == null)
            mInstance = new AEFaceAlive();
        return mInstance;
    }

    /*
     *Func：初始化接口
     *		返回模型初始化结果
     */
    public long AEYE_Alive_InitVIS(Context context, Bundle params) {
        // Copies the raw model resources to files so their paths can be handed to InitAliveModel.
        String poseModelPath = ConfigData.copyRawFileToDest(context, "facepose_model", "dat");
        String mouthModelPath = ConfigData.copyRawFileToDest(context, "blinkmouth_model", "dat");

        long res = AliveDetect.getInstance().InitAliveModel(poseModelPath, mouthModelPath);
        Log.d("AEYE", "AEFaceAlive AEYE_Alive_InitVIS " + res);

        mCurPose = 0;
        isFirst = true;

        // A custom "threshold" array replaces the current thresholds only when it has exactly 8
        // values; otherwise the previous ones stay.
        if (params!=null && params.containsKey("threshold")) {
            double m[] = params.getDoubleArray("threshold");
            if (m.length == THRESHOLD_NUM) {
                poseThreshold = m;
            }
        }
        return res;
    }

    /*
     *Func：获取版本号
     */
    public String AEYE_Alive_GetVersionVIS() {
        return AliveDetect.getInstance().getVersion();
    }

    /*
	 *Func：设置活体检测参数信息
	 *		mDetectTimes为动作数
	 */
    public void AEYE_Alive_setAliveParamVIS(int mDetectTimes) {
        // Every overload resets the warm-up flags and the end flag and asks the listener for the
        // first pose with onAlivePose(0, true); without a listener, mCurPose keeps its old value.
        pIsFirst[0] = 1;
        isFirst = true;
        mEnd = false;

        if (mListener != null)
        {
            mCurPose = mListener.onAlivePose(0, true);			//重置动作
            pQulityMSG[0] = mCurPose;
        }

        pDetectTimes[0] = mDetectTimes;	//动作数

    }

    /*
     *Func：设置活体检测参数信息
     *		mDetectTimes为动作数，mAliveLevel为检测等级（1~3）
     */
    public void AEYE_Alive_setAliveParamVIS(int mDetectTimes, int mAliveLevel) {
        pIsFirst[0] = 1;
        isFirst = true;
        mEnd = false;

        if (mListener != null) {
            mCurPose = mListener.onAlivePose(0, true);			//重置动作
            pQulityMSG[0] = mCurPose;
        }

        pDetectTimes[0] = mDetectTimes;	//动作数
        // Levels outside 1..3 leave the thresholds and pMSGInfo unchanged; for example, level 2
        // selects row index 1, which starts with -0.174. The other overloads never change
        // pMSGInfo, so an earlier level persists.
        if(mAliveLevel>=1&&mAliveLevel<=poseThresholdLevel.length) {
            pMSGInfo[0] =mAliveLevel;
            poseThreshold = poseThresholdLevel[mAliveLevel - 1];
        }
    }

    /*
     *Func：设置活体检测参数信息
     *		params中可通过"threshold"传入动作阈值
     */
    public void AEYE_Alive_setAliveParamVIS(int mDetectTimes, Bundle params) {
        pIsFirst[0] = 1;
        isFirst = true;
        mEnd = false;

        if (mListener != null) {
            mCurPose = mListener.onAlivePose(0, true);			//重置动作
            pQulityMSG[0] = mCurPose;
        }

        pDetectTimes[0] = mDetectTimes;	//动作数
        if (params!= null && params.containsKey("threshold")) {
            double m[] = params.getDoubleArray("threshold");
            if (m.length == THRESHOLD_NUM) {
                poseThreshold = m;
            }
        }
    }

    /*
     *Func：设置活体检测回调函数
     */
    public void AEYE_Alive_setAliveListenerVIS(AEFaceAliveListener mListener) {
        this.mListener = mListener;
    }

    /*
     *Func：活体检测主函数
     *	buffer：		图像buffer指针
     *	mFrameW：		图像宽；
     *	mFrameH：		图像高；
     * mFaceBox：		人脸框坐标
     * mLandmarkPtr：	人脸关键点坐标
     * userData：		用户参数，会在回调函数中返回。SDK不处理，仅原样返回以拓展使用，可设为null
     *
     * return：		状态码
     */
    public long AEYE_Alive_DetectVIS(byte[] buffer, int mFrameW, int mFrameH, Rect mFaceBox, int[] mLandmarkPtr, Object userData) {
        if (mEnd) {
            return ERROR_END;	// MSG_END
        }

        // At least 36 landmark values are required, matching the 36 copied below; a shorter array
        // ends the session with ERROR_PARAM.
        if (mLandmarkPtr.length < 40 - 4) {
            if (mListener != null) {
                mListener.onAliveFinish(ERROR_PARAM, userData);
            }
            mEnd = true;
            return ERROR_PARAM;	//ERROR_PARAM
        }

        // With no box, pFaceInfo keeps the previous frame's values and getFaceDet = 0 tells the
        // detector there is no face.
        if (mFaceBox != null) {
            pFaceInfo[0] = mFaceBox.left;
            pFaceInfo[1] = mFaceBox.right;
            pFaceInfo[2] = mFaceBox.top;
            pFaceInfo[3] = mFaceBox.bottom;
            System.arraycopy(mLandmarkPtr, 0, pFaceInfo, 4, 36);
            getFaceDet = 1;
        } else {
            getFaceDet = 0;
        }

        // Preset to -1 so that an unchanged value means the detector has not decided yet.
        pAliveStatus[0] = -1;
        // The first frame after a reset only fixes the thresholds and returns RETURN_NEXT without
        // any analysis; with the default level 1 this picks row 0.
        if (isFirst) {
            isFirst = false;
            if (poseThreshold == null) {
                poseThreshold = poseThresholdLevel[pMSGInfo[0] - 1];
            }
            return RETURN_NEXT;
        } else {
            long nRet = AliveDetect.getInstance().DetectAliveStatus(pIsFirst,getFaceDet,pQulityMSG,pAliveStatus, poseValue, buffer, mFrameW, mFrameH, pFaceInfo, pDetectTimes, pMSGInfo, poseThreshold);

                // A status of -1 means the check is still running. If the detector has set
                // pIsFirst back to 1, a pose is finished and the listener picks the next one;
                // without a listener, control falls through to return nRet.
                if (pAliveStatus[0] == -1) {
                    if (pIsFirst[0] == 1) {
                        if (mListener != null) {
                            mCurPose = mListener.onAlivePose(mCurPose, true);		//切换动作
                            pQulityMSG[0] = mCurPose;
                            return RETURN_NEXT;
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onAliveFrame(mCurPose, poseValue[0], userData);
                        }
                    }
                } else if (pAliveStatus[0] == 0) {    //验证成功
                    if (mListener != null) {
                        mListener.onAliveFrame(mCurPose, poseValue[0], userData);
                        mListener.onAliveFinish(0, userData);
                    }
                    mEnd = true;
                } else if (pAliveStatus[0] == 1) {    //验证失败
                    if (mListener != null) {
                        mListener.onAliveFinish(1, userData);
                    }
                    mEnd = true;
                }

            return nRet;
        }
    }

    /*
     *Func：销毁函数，将资源全部释放
     *		必须在对象退出前调用
     */
    public int AEYE_Alive_DestoryVIS() {
        // Releases the models only; per-session flags are left as they are, so InitVIS and
        // setAliveParamVIS are needed before detecting again.
        AliveDetect.getInstance().UnInitAliveModel();
        return 0;
    }
}
