/*
 * Builds small JSON error strings that hold a code under the yad907 key and a message under the
 * yad908 key, either from a network error or from a code and message the caller gives. A
 * JSONException from put is only printed, so each method still returns the text of whatever object
 * was built.
 */
package com.pelronor.bcpcs.util;

import com.pelronor.bcpcs.http.NoNetConnectionError;
import com.pelronor.bcpcs.http.TimeoutError;
import com.pelronor.bcpcs.http.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 界面帮助类
 *
 */
public class UIHelper {

	public static final int CODE_NO_CA = 2001;
	public static final int CODE_CA_EXPIRE = 2002;

	/******************************* ca key *******************************/
	public static final String Flag_UserName = "currentUser";// 用户名
	public static final String Flag_UserID = "loginId";// 用户标识
	public static final String Flag_UserPwd = "queryPass";// 用户密码
	public static final String FLAG_CAUI_USER = "caToken";// caui用户标识

	public static final String APPCODE = "yad907";
	public static final String APPMSG = "yad908";
	public static final String YAD902 = "yad902";// 校验结果
	public static final String YAD906 = "yad906";// 错误信息

	public static String decodeErrorInfo(VolleyError error) {
		JSONObject jsonObject = new JSONObject();

		String info = "服务器出错";
		int code = -1;
		// Only the no-network and timeout subtypes get their own message; any other error,
		// including null, keeps the server-error text, and the code is always -1.
		if (error instanceof NoNetConnectionError) {
			info = "无网络连接";
		}else if(error instanceof TimeoutError){
			info = "网络连接超时";
		}

		try {
			jsonObject.put(APPCODE, code);
			jsonObject.put(APPMSG, info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	public static String crateErrorInfo(int code, String msg){
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put(APPCODE, code);
			jsonObject.put(APPMSG, msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	/**
	 * Lets the caller choose the key for the code: AppCode "x", code 5 and msg "m" give an object
	 * with x set to 5 and yad908 set to "m".
	 */
	public static String crateErrorInfo(String AppCode, int code, String msg){
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put(AppCode, code);
			jsonObject.put(APPMSG, msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
}
