/*
 * Keeps an app key, a URL, a token and a user name in one private preferences file, and caches
 * each in a static field after the first read. The app key and URL are stored encrypted through
 * SafeAESTool with a key derived from the app's unique id, while the token and user name are
 * stored as plain text. Each save method updates the cache before writing, so later reads in the
 * same process come from the cache rather than from the file.
 */
package com.pelronor.bcpcs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SharedPreferenceUtil {

	/** 默认配置文件名 */
	private static String SHNAME = "yhauth.properties";

	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(SHNAME, Context.MODE_PRIVATE);
	}

	private static String YHAUTH_EKY;

	/** 获取appKey **/
	public static String getAPPKEY(Context context) {
		// An empty cache counts as unread, so when nothing is stored the file is read again on
		// every call.
		if (!TextUtils.isEmpty(YHAUTH_EKY)) {
			return YHAUTH_EKY;
		} else {
			SharedPreferences sp = getSharedPreferences(context);
			YHAUTH_EKY = sp.getString("yhky", "");
			if (!TextUtils.isEmpty(YHAUTH_EKY)) {
				// If decryption fails the cache becomes null, which TextUtils.isEmpty also treats
				// as unread, so the next call retries.
				YHAUTH_EKY = decrypt(context, YHAUTH_EKY);
			}
			return YHAUTH_EKY;
		}
	}

	/** 保存appKey **/
	public static boolean saveAPPKEY(String appKey, Context context) {
		YHAUTH_EKY = appKey;

		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("yhky", encrypt(context, appKey));
		// commit writes synchronously and returns whether the write succeeded; the cache has
		// already changed even if it returns false.
		return editor.commit();// 提交刷新数据
	}

	private static String YHAUTH_URL;

	/** 获取url **/
	public static String getURL(Context context) {
		if (!TextUtils.isEmpty(YHAUTH_URL)) {
			return YHAUTH_URL;
		} else {
			SharedPreferences sp = getSharedPreferences(context);
			YHAUTH_URL = sp.getString("yhul", "");
			if (!TextUtils.isEmpty(YHAUTH_URL)) {
				YHAUTH_URL = decrypt(context, YHAUTH_URL);
			}
			return YHAUTH_URL;
		}
	}

	/** 保存url **/
	public static void saveURL(String url, Context context) {
		// The suffix is added before both caching and encrypting, so getURL returns it too: saving
		// "abc" stores and returns "abc/?".
		YHAUTH_URL = url + "/?";// 最后加上 /?

		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("yhul", encrypt(context, YHAUTH_URL));

		editor.commit();// 提交刷新数据
	}

	/** AES key */
	private static String AESKEY = null;

	/** 获取AES key **/
	private static String getAESKey(Context context) {
		if (!TextUtils.isEmpty(AESKEY)) {
			return AESKEY;
		} else {
			// Cut to 16 characters so that, for one-byte characters, SafeAESTool gets a key and IV
			// of the length it needs; computed once and then reused for the process.
			AESKEY = HashUtils.getHash(AppInfoUtil.getAppUnique(context),
					"MD5");
			AESKEY = AESKEY.substring(0, 16);
			return AESKEY;
		}
	}

	// 加密
	private static String encrypt(Context context, String data) {
		return SafeAESTool.encrypt(getAESKey(context), data);
	}

	// 解密
	private static String decrypt(Context context, String data) {
		return SafeAESTool.decrypt(getAESKey(context), data);
	}

	/** ---------------------- 未加密数据  ------------------------------------------- **/
	private static String SITOKEN;

	/** 获取sitoken **/
	public static String getSiToken(Context context) {
		if (!TextUtils.isEmpty(SITOKEN)) {
			return SITOKEN;
		} else {
			SharedPreferences sp = getSharedPreferences(context);
			// Unlike the app key and URL, this value and the user name are read and written
			// without encryption.
			SITOKEN = sp.getString("sitoken", "");
			return SITOKEN;
		}
	}

	/** 保存sitoken **/
	public static boolean saveSiToken(String sitoken, Context context) {
		SITOKEN = sitoken;

		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("sitoken", sitoken);
		return editor.commit();// 提交刷新数据
	}

	private static String USERNAME;

	/** 获取UserName **/
	public static String getUserName(Context context) {
		if (!TextUtils.isEmpty(USERNAME)) {
			return USERNAME;
		} else {
			SharedPreferences sp = getSharedPreferences(context);

			USERNAME = sp.getString("username", "");
			return USERNAME;
		}
	}

	/** 保存UserName **/
	public static void saveUserName(String userName, Context context) {
		USERNAME = userName;

		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("username", userName);

		editor.commit();// 提交刷新数据
	}
}
