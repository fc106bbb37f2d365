/*
 * Runs a face capture and liveness flow on the main thread: it starts a decode thread, handles
 * that thread's frame results, and registers itself as the liveness callback. Successful frames
 * are stored by index in the picture manager until the configured picture count is reached, and
 * failed frames ask the camera for another preview frame for the decode thread. During liveness,
 * the callbacks hand out poses from a randomized array and keep the lowest-score frame with a
 * detected face as the key frame. When liveness finishes, that frame is posted back as a success
 * message. startPreview calls resetData, which leaves the state at SUCCESS, so
 * restartPreviewAndDecode can then begin decoding.
 */
package com.syrirex.face.camera;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syrirex.android.data.AEFaceInfo;
import com.syrirex.face.AEFacePack;
import com.syrirex.face.uitls.PictureManagerUtils;
import com.syrirex.face.view.RecognizeActivity;
import com.syrirex.sdk.AEFaceAlive;
import com.syrirex.sdk.AEFaceAliveListener;
import com.syrirex.sdk.AEFaceDetect;

public final class CaptureActivityHandler extends Handler implements AEFaceAliveListener {
	private final RecognizeActivity activity;
	private final DecodeThread decodeThread;
	private State state;
	public int succeedNum = 0;
	public int succeedAN = 0; 
	private int poseIndex = 0;// 当前活体动作的索引
	private int[] poseArray = new int[6];// 活体动作的随机数组
	/**
	 * A candidate becomes the key frame only if its score is below this value. Each accepted frame
	 * lowers it to that frame's score, and resetData sets it back to 10.
	 */
	private double compare = 10; //关键帧的最小score,初始为10
	private int mCurPos = 0; //当前的随机pose值
    private boolean mSideSucc = true; //是否可以开始采集下一个侧面
    private AEFaceInfo mBuffer; //关键帧
	private static enum State {
		PREVIEW, 	// 预览
		SUCCESS, 	// 成功返回
		DONE		// 返回结束
	}

	public CaptureActivityHandler(RecognizeActivity activity) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity);
		decodeThread.start(); //启动解码线程
		mBuffer = new AEFaceInfo();
		AEFaceAlive.getInstance().AEYE_Alive_setAliveListenerVIS(this);//注册活体callback
	}

	public static final int MSG_CAPTURE_SIDE = 200;
	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		// There is no break here on purpose: a finished side marks the next side as startable and
		// is then counted like any successful frame.
		case 18: // 侧面采集成功,继续按帧成功处理
	        mSideSucc = true;
		case R.id.msg_frame_success:
			state = State.SUCCESS;
			AEFaceInfo face = (AEFaceInfo) message.obj;
            if(succeedNum < AEFacePack.getInstance().getPictureNumber())//由于活体下先返回图片再返回结果，所以怕索引越界
			    PictureManagerUtils.getPictureManager().addOnePictureInfo(face, succeedNum);
			// The count goes up even when the picture was not stored. The activity finishes only
			// for an alive frame once the count reaches the picture number, except at pose index 4
			// in all-side modeling with liveness off.
			succeedNum++;
            //在线建模全面模式，不管是否开启活体，先由这里判断，多帧以后活体返回成功
            if(!(getCurSide() == 4 && AEFacePack.getInstance().isModelAllSide() && AEFacePack.getInstance().isAliveOff()) && face.isAlive && succeedNum >= AEFacePack.getInstance().getPictureNumber())
				activity.finishActivityBySuccessful();

			break;
		case R.id.msg_frame_failure:
			state = State.PREVIEW;
			// Each failure queues exactly one new frame for decoding, which keeps the decode loop
			// going.
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode); //发送预览帧，继续解析
			break;
		case R.id.msg_frame_quit:
			activity.finishActivityByFail(); //人脸活体检测时失败
			break;
		case R.id.msg_draw_success:
			Rect rect = (Rect) message.obj;
			int w = message.arg1;
			int h = message.arg2;
			activity.showFaceRect(rect,w,h,true);
			break;
		case R.id.auto_focus: // 自动对焦
			// Auto focus re-arms itself only while previewing, so it stops once a frame succeeds
			// or the handler quits.
			if (state == State.PREVIEW) {
				CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			}
			break;
		}
	}

	public void resetData() {
		this.removeCallbacksAndMessages(null);
		decodeThread.getHandler().removeCallbacksAndMessages(null);
		activity.resetData();
		// SUCCESS is what restartPreviewAndDecode requires, so a reset lets the next restart go
		// ahead.
		state = State.SUCCESS;
		succeedNum = 0;
        mSideSucc = true;
		compare = 10;
		PictureManagerUtils.getPictureManager().resetPictureManager();
		decodeThread.getHandler().sendEmptyMessage(R.id.resetData);
	}

	public void startPreview() {
		resetData();
		CameraManager.get().startPreview();
	}

	public void quitSynchronously() {
		state = State.DONE;
		CameraManager.get().stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit); //new 一条quit操作
		quit.sendToTarget();
		try {
			// This blocks until the decode thread has handled quit. An interrupt is ignored, and
			// the queued results are cleared anyway.
			decodeThread.join();// 阻塞主进程线程,等待子线程结束后再执行后续
		} catch (InterruptedException e) {
			// continue
		}
		// Be absolutely sure we don't send any queued up messages
		this.removeMessages(R.id.msg_frame_success);
		this.removeMessages(R.id.msg_frame_failure);
	}

	/** 每一个动作显示完成后,重新启动预览帧和人脸识别 */
	public void restartPreviewAndDecode() {
		// This runs only from SUCCESS, so a second call while previewing does not queue duplicate
		// decode or focus requests.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(),R.id.decode);
			CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            activity.setDecodeStatus(true);
			//重新调用, 目的是为了产生新的随机动作数组
            if (!AEFacePack.getInstance().isAliveOff()) {
                int motion = AEFacePack.getInstance().getAliveMotions();
                computeRandomArray(motion);
            }
            else if (AEFacePack.getInstance().isModelAllSide()) { //在线全面模式重置poseIndex
                poseIndex = 0;
            }
		}
	}

	public boolean startOneSide() {
		boolean bSucc = false;
		if(mSideSucc) {
			// Only one side request can be pending at a time: the flag stays false until message
			// 18 or resetData sets it back, and until then this returns false.
			decodeThread.getHandler().sendEmptyMessageDelayed(R.id.start_one_pose, 800);
            mSideSucc = false;
            bSucc = true;
		}
		return bSucc;
	}

    public int getCurSide() {
        return poseIndex;
    }

    public int getNextSide() {
        // This advances the index first and returns the new value.
        return ++poseIndex;
    }

	/** 取消正在执行的人脸检测线程 */
	public void cancelDecodeTask() {
		if (decodeThread != null) {
			Handler decodeHandler = decodeThread.getHandler();
			if (decodeHandler != null) {
				activity.setDecodeStatus(false);
				//移除解码线程中待执行的任务和消息
				decodeHandler.removeCallbacksAndMessages(null);
			}
		}
		//清除本handler中待处理的任务和消息
		removeCallbacksAndMessages(null);
	}


	/** 根据活体要运行的动作数量,计算随机动作数组 */
	private void computeRandomArray(int motionCount) {
		poseIndex = 0;
		int i = 0, value = 0;
            int firstPos = AEFacePack.getInstance().getAliveFirstMotion(); //首发动作, 有效值为1-6
            // A valid first motion is fixed into slot 0, and the loop fills the rest.
            if (firstPos >= 1 && firstPos <= 6)
            {
                i = 1;
                poseArray[0] = firstPos;
            }
            else
                i = 0;
			while (i < motionCount) // 是否前面随机出的数字与后面随机数字重复,将它重新随机得到一个数字
			{
				boolean isEqual = false;
				// This gives 1 to 6, but 1 and 6 come out half as often as 2 to 5, because only
				// [1,1.5) rounds to 1 and only [5.5,6) rounds to 6.
				value = (int) Math.round(Math.random() * 5 + 1);
				for (int k = 0; k < i; k++) {
					if (value == poseArray[k]) {
						isEqual = true;
					}
				}
				//左摇头后面不能接右摇头，反之亦然,当运行动作少于6个才生效
                if (i > 0 && (poseArray[i - 1] == AEFaceAlive.POSE_FACE_LEFT || poseArray[i - 1] == AEFaceAlive.POSE_FACE_RIGHT)
                        && (value == AEFaceAlive.POSE_FACE_LEFT || value == AEFaceAlive.POSE_FACE_RIGHT) && motionCount < 6)
                    isEqual = true;
				// Rejected values are simply drawn again, so each pose appears once and left and
				// right are never adjacent when fewer than six motions run.
				if (!isEqual) {
					poseArray[i] = value;
					i++;
				}

			}
	}
    public int getCurPos() {
    	return mCurPos; //当前的随机pose值
    }
    
	// 在UI线程显示当前姿势的动画
	public void flashDisplay(final boolean bVoice) {
		// mCurPos starts at 0, so nothing is shown until the first successful pose.
		if (mCurPos < 1 || mCurPos > 6)
			return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.setMovie(mCurPos, bVoice);
			};
		});
	}

	@Override
	public int onAlivePose(int orientation, boolean bSuccess) {
		//每一动作成功后切换到下一个随机动作
        if(bSuccess)
        {
            // On success the next pose from the array is returned in place of the incoming
            // orientation, and poseIndex moves forward. On failure the orientation is returned
            // unchanged.
            orientation = poseArray[poseIndex++];
            mCurPos = orientation;
			flashDisplay(true);
            activity.restartTimer(AEFacePack.getInstance().getMotionTime());
        }
		Log.d("ZDX", "onAlivePose POSE : "+ orientation + "  SUCCESS : " + bSuccess);
		return orientation;
	}
    
	@Override
	public void onAliveFrame(int action, double score, Object frameResult) {//取score最小且检测到人脸的一帧作为关键帧图片
		Log.d("ZDX", "pose : "+ action + "  value : " + score);
		AEFaceInfo faceRecogize = (AEFaceInfo) frameResult;
		//关键帧需要判断一下是否有人脸
		if (score < compare
				&& AEFaceDetect.getInstance().AEYE_FaceDetect(faceRecogize.grayByteA, faceRecogize.width, faceRecogize.height) != null) {
			// Only the image fields and direction are copied, and the copied arrays are shared
			// with the frame object, not duplicated.
			compare = score;
			mBuffer.imgByteA = faceRecogize.imgByteA;
			mBuffer.imgRect = faceRecogize.imgRect;
			mBuffer.imgWidth = faceRecogize.imgWidth;
			mBuffer.imgHeight = faceRecogize.imgHeight;
            //拍摄角度
            mBuffer.direction = faceRecogize.direction;
		}
	}

	@Override
	public int onAliveFinish(int reason, Object highPictureBuffer) {
		Log.d("ZDX", "onAliveFinish reason : " + reason);
		
        // Reason 1 ends the capture as failed, reason 0 posts the key frame as the result, and any
        // other reason does nothing. Every path returns 0.
        if (reason == 1) {
            activity.showHint("alive_fail", -1);
            activity.getHandler().sendEmptyMessage(R.id.msg_frame_quit);
        }
        else if (reason == 0)
        {
        	AEFaceInfo faceinfo = (AEFaceInfo) highPictureBuffer;
        	// The engine's buffer is marked alive but is not sent; the message carries mBuffer.
        	faceinfo.isAlive = true;
        	//以关键帧作为结果图片
        	mBuffer.cutFaceImage();
        	mBuffer.isAlive = true;
    		Message msg = Message.obtain(
    				activity.getHandler(), R.id.msg_frame_success, mBuffer);
    			msg.sendToTarget();
        }
		return 0;
	}

}
