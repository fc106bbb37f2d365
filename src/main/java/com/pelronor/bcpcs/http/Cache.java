/*
 * Holds a reply's body and response headers as one cache entry.
 */
package com.pelronor.bcpcs.http;

import java.util.Map;

/**
 * What a response may be cached as.
 */
public interface Cache {

	class Entry {
		public byte[] data;
		public Map<String, String> responseHeaders;
	}
}
