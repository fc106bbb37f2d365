/*
 * The message is kept both as the exception message and in its own field, which getErrMsg returns.
 */
package com.pelronor.si.cd.ca;

/**
 * An error of the CA client; getErrMsg says what failed.
 */
@SuppressWarnings("serial")
public class IKeyException extends Exception {
	private final String errMsg;

	public IKeyException(String errMsg) {
		super(errMsg);
		this.errMsg = errMsg;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
