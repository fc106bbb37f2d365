package com.pelronor.bcpcs.http;

/**
 * Indicates that there was a network error when performing a Volley request.
 */
@SuppressWarnings("serial")
public class NoNetConnectionError extends NetworkError {
	/**
	 * Distinct from NoConnectionError; both extend NetworkError, so tell them apart by type.
	 */
	public NoNetConnectionError() {
	}

	public NoNetConnectionError(Throwable cause) {
		super(cause);
	}
}
