/*
 * Loads a landmark model from a raw resource into LandmarkUtil and locates face points inside a
 * given box, behind a lazily created singleton whose inited flag records whether init succeeded.
 */
package com.syrirex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.syrirex.android.config.ConfigData;
import com.syrirex.android.util.recog.LandmarkUtil;

public class AEFaceMark {
    private static AEFaceMark mInstance = null;
    private boolean inited = false;

    public static AEFaceMark getInstance() {
        if (mInstance == null)
            mInstance = new AEFaceMark();
        return mInstance;
    }

    /*
     * Func：获取版本号
     */
    public String AEYE_FaceMark_GetVersion() {
        return LandmarkUtil.getInstance().getVersion();
    }

    /*
	 *Func：初始化面部关键点定位接口
	 */
    public long AEYE_FaceMark_Init(Context context, Bundle params) {
        String modelPath = ConfigData.copyRawFileToDest(context, "mark_model", "dat");

        // Returns 0 when the model loads and 11001 otherwise; detection is refused until a call
        // returns 0.
        if (LandmarkUtil.getInstance().DetectionInit(modelPath)) {
            inited = true;
            Log.d("AEYE", "AEFaceMark AEYE_FaceMark_Init OK");
            return 0;
        } else {
            inited = false;
            return 11001;
        }
    }

    /*
	 *Func：面部关键点定位接口
	 *			ucW：图像buffer，x方向大小
	 *			ucH：图像buffer，y方向大小
	 * mFaceBox：人脸框坐标
     * mPointsOut：人脸关键点坐标
	 *
	 *返回值：0表示人脸关键点定位成功，未初始化时返回11001
     */
    public int AEYE_FaceMark(byte[] ucPtr, int ucW, int ucH, Rect mFaceBox, int[] mPointsOut) {

        // Also reached after AEYE_FaceMark_Destory, which clears the flag.
        if (inited == false) {
            return 11001;
        }

        // The box is passed as left, right, top, bottom and must be non-null; the points are
        // written into the caller's mPointsOut array.
        LandmarkUtil.getInstance().DetectLandmarks(ucPtr,ucW,ucH,mFaceBox.left, mFaceBox.right, mFaceBox.top, mFaceBox.bottom, mPointsOut);
        return 0;
    }

    public int AEYE_FaceMark_Destory() {
        // The flag is cleared first, so later AEYE_FaceMark calls return 11001 instead of using
        // the released model.
        inited = false;
        LandmarkUtil.getInstance().DetectionDestroy();
        return 0;
    }
}
