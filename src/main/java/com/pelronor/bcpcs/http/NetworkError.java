/*
 * Signals a failure while sending; the second constructor keeps the underlying cause.
 */
package com.pelronor.bcpcs.http;

/**
 * Indicates that there was a network error when performing a request.
 */
@SuppressWarnings("serial")
public class NetworkError extends VolleyError {
	public NetworkError() {
	}

	public NetworkError(Throwable cause) {
		super(cause);
	}
}
