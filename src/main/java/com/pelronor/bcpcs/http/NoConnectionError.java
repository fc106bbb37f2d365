package com.pelronor.bcpcs.http;

/**
 * Indicates that there was a network error when performing a Volley request.
 */
@SuppressWarnings("serial")
public class NoConnectionError extends NetworkError {
	/**
	 * A NetworkError subtype, so handlers for NetworkError also catch this.
	 */
	public NoConnectionError() {
	}

	public NoConnectionError(Throwable cause) {
		super(cause);
	}
}
