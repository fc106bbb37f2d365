/*
 * Base of every request failure; networkResponse is set only by the constructor that takes a
 * reply, and stays null otherwise.
 */
package com.pelronor.bcpcs.http;

/**
 * Exception style class encapsulating request errors; the subtypes tell the kinds apart.
 */
@SuppressWarnings("serial")
public class VolleyError extends Exception {
	public final NetworkResponse networkResponse;

	public VolleyError() {
		networkResponse = null;
	}

	public VolleyError(NetworkResponse response) {
		networkResponse = response;
	}

	public VolleyError(Throwable cause) {
		super(cause);
		networkResponse = null;
	}
}
