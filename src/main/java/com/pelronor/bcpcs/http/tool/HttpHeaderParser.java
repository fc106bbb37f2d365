/*
 * Builds a Cache.Entry from a NetworkResponse by sharing its body array and header map, without
 * parsing any header values.
 */
package com.pelronor.bcpcs.http.tool;

import com.pelronor.bcpcs.http.Cache;
import com.pelronor.bcpcs.http.NetworkResponse;

/**
 * Makes a cache entry of a reply: its body and headers.
 */
public class HttpHeaderParser {

	public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
		Cache.Entry entry = new Cache.Entry();
		entry.data = response.data;
		entry.responseHeaders = response.headers;
		return entry;
	}
}
