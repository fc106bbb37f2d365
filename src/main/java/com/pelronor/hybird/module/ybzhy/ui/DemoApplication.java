/*
 * Application subclass that, at process start, sets up the image loader and loads the stored
 * settings into the SettingData singleton, so every screen reading SettingData.getInstance() sees
 * persisted values. Its fields are plain in-memory holders shared across screens through the
 * application object and are lost when the process ends.
 */
package com.pelronor.hybird.module.ybzhy.ui;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.module.ybzhy.data.SettingData;
import com.pelronor.hybird.module.ybzhy.utils.ImageLoadUtil;

public class DemoApplication extends MDApplication {
	
	private String deviceId;
	private String snapData;
	private String model;
	private String compare;
	private boolean needUpdate;
	
	public void onCreate(){
		super.onCreate();
		ImageLoadUtil.initImageLoader(this);
		SettingData.getInstance().updateData(this);
	}
	
	public String getDeviceId_2() {
		return deviceId;
	}

	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getSnapData() {
		return snapData;
	}


	public void setSnapData(String snapData) {
		this.snapData = snapData;
	}


	public String getModel() {
		return model;
	}


	public void setModel(String model) {
		this.model = model;
	}


	public String getCompare() {
		return compare;
	}


	public void setCompare(String compare) {
		this.compare = compare;
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}


	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}
}
