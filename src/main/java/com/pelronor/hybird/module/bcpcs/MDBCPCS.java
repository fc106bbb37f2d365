/*
 * Bridges web calls to BCPCSTool, choosing a CA flow with UI when a cakey is configured and a
 * custom RSA flow otherwise. The configuration is loaded into the static bcdpConfig on the first
 * construction in a process and is then shared by all instances. Results and errors both come back
 * through the same web callback. An optional login broadcast receiver delivers a later login
 * result to the last callback that asked for it, and clean unregisters that receiver.
 */
package com.pelronor.hybird.module.bcpcs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.pelronor.bcpcs.auth.BCPCSTool;
import com.pelronor.bcpcs.auth.Callback;
import com.pelronor.bcpcs.auth.CdSi;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONObject;

public class MDBCPCS extends MDModule{
	
	private LoginBroadcastReceiver mReceiver;
	
	/**
	 * Callback of the latest callBusiness request that set showCDSILogin; each such request
	 * overwrites it.
	 */
	private String loginCallback;
	private static BcdpConfig bcdpConfig;
	public MDBCPCS(Context context, MDWebview webview) {
		super(context, webview);
		init();
	}
	public void callBusiness(String param,final String callback){
		if(bcdpConfig != null){
			if(!TextUtils.isEmpty(bcdpConfig.cakey)){
				try{
					JSONObject obj = new JSONObject(param);
					// A param that is not valid JSON is ignored here, and the business call below
					// still runs.
					boolean showLogin = obj.optBoolean("showCDSILogin",false);
					if(showLogin){
						loginCallback = callback;
						registerLoginRegister(mContext);
					}
				}catch (Exception e){
					
				}
				// The last argument is false here and true in download, which otherwise takes the
				// same two paths.
				BCPCSTool.handleBusByCaWithUI(mContext, param, createCallback(callback), false);
			}else{
				BCPCSTool.handleBusByCusRsa(mContext.getApplicationContext(), param, createCallback(callback),false);
			}
		}
	}
	
	public void download(String param,final String callback){
		if(bcdpConfig != null){
			if(!TextUtils.isEmpty(bcdpConfig.cakey)){
				BCPCSTool.handleBusByCaWithUI(mContext, param, createCallback(callback), true);
			}else{
				BCPCSTool.handleBusByCusRsa(mContext.getApplicationContext(), param, createCallback(callback),true);
			}
		}
	}
	
	private void registerLoginRegister(Context context){
		// Registered at most once per instance; later login requests reuse the same receiver.
		if(mReceiver == null){
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(CdSi.CDSILOGIN_ACTION);
			mReceiver = new LoginBroadcastReceiver();
			context.registerReceiver(mReceiver, intentFilter);
		}
	}
	
	private Callback createCallback(final String callback){
		// The success payload and the error message go to the same web callback, so the caller can
		// tell them apart only by their content.
		return new Callback() {
			
			@Override
			public void onSucess(String param) {
				excuteCallback(callback, param, null);
			}
			
			@Override
			public void onError(String errorMsg) {		
				excuteCallback(callback,errorMsg,null);
			}
		};		
	}
	
	private void init(){
		if(bcdpConfig == null){
			String config = MDModlueUtil.getThirdConfigInfo("yhbcp",mContext.getApplicationContext());
			bcdpConfig = new BcdpConfig().decode(config);
			// BCPCSTool is initialised only when both host and key are set; otherwise only a log
			// entry is written.
			if(!TextUtils.isEmpty(bcdpConfig.host) && !TextUtils.isEmpty(bcdpConfig.key)){
				BCPCSTool.init(mContext.getApplicationContext(),bcdpConfig.host, bcdpConfig.key);
			}else{
				MDModlueUtil.log("请在Config.json中配置host和key信息");
			}
		}
		
	}
	
	class LoginBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (CdSi.CDSILOGIN_ACTION.equals(action)) {
				String result = intent.getStringExtra("result");
				excuteCallback(loginCallback, result, null);
			}
		}
	}
	
	@Override
	public void clean(){
		super.clean();
		if(mReceiver != null){
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

}
