/*
 * Holds one reply's status, headers and body, keeping the arrays and map it is given as they are.
 * Exactly one of data or httpEntity carries the body.
 */
package com.pelronor.bcpcs.http;

import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Data and headers returned from the server. A streamed reply has empty data and its body in
 * httpEntity.
 */
public class NetworkResponse {
	public final int statusCode;
	public final byte[] data;
	public final Map<String, String> headers;
	public final HttpEntity httpEntity;

	public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, HttpEntity httpEntity) {
		this.statusCode = statusCode;
		this.data = data;
		this.headers = headers;
		this.httpEntity = httpEntity;
	}
}
