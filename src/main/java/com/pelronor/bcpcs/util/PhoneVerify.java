package com.pelronor.bcpcs.util;

/**
 * 验证手机号是否合法
 * 11为合法手机号码,否则不合法
 *
 */
public class PhoneVerify {

	/**
	 * 验证手机号是否合法.
	 * 11为合法手机号码,否则不合法.
	 *
	 * @param phoneNum the phone num
	 * @return if true phoneNum is valid
	 * if false phoneNum invalid
	 */
	public static boolean verify(String phoneNum){
		// Only checks for exactly 11 characters with a leading '1'. The other characters may be
		// anything, and null gives false.
		return phoneNum != null && phoneNum.length() == 11 && phoneNum.substring(0, 1).equals("1");
	}
}
