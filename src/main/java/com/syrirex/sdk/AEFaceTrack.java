/*
 * Lazily created singleton holding face-quality status codes: 0 for a usable face, 1 to 5 for
 * lighting or distance problems, and -1 while detection is still pending.
 */
package com.syrirex.sdk;

/**
 * 人脸检测质量状态
 */
public class AEFaceTrack {
	private static AEFaceTrack mInstance = null;

	public static AEFaceTrack getInstance() {
		if (mInstance == null)
			mInstance= new AEFaceTrack();
		return mInstance;
	}

	public static final int QUALITY_OK = 0;				//检测到人脸
	public static final int QUALITY_UNEVEN = 1;			//光照不均匀
	public static final int QUALITY_DARK = 2;			//光照较暗
	public static final int QUALITY_BRIGHT = 3;			//光照较亮
	public static final int QUALITY_NEAR = 4;			//较近
	public static final int QUALITY_FAR = 5;			//较远

	public static final int QUALITY_UNKNOW = -1;		//正在检测

}
