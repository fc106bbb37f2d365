package com.pelronor.bcpcs.http;

/**
 * Encapsulates a parsed response for delivery.
 * 解析软件的响应
 */
public class Response<T> {

	/**
	 * Callback interface for delivering parsed responses.
	 */
	public interface Listener<T> {
		/**
		 * Called when a response is received.
		 */
		public void onResponse(T response);
	}

	/** Callback interface for delivering error responses. */
	public interface ErrorListener {
		/**
		 * Callback method that an error has been occurred with the provided
		 * error code and optional user-readable message.
		 */
		public void onErrorResponse(VolleyError error);
	}

	/**
	 * Receives the bytes written so far, then the total content length.
	 */
	public interface ProgressListener {
		public void onProgress(int currentSize, int totalSize);
	}

	/** Returns a successful response containing the parsed result. */
	public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
		return new Response<T>(result, cacheEntry);
	}

	/**
	 * Returns a failed response containing the given error code and an optional
	 * localized message displayed to the user.
	 */
	public static <T> Response<T> error(VolleyError error) {
		return new Response<T>(error);
	}

	public final T result;
	public final Cache.Entry cacheEntry;

	public final VolleyError error;

	/**
	 * Neither factory sets this; it stays false unless a caller changes it.
	 */
	public boolean intermediate = false;

	/**
	 * Success form: error is always null here, so isSuccess returns true.
	 */
	private Response(T result, Cache.Entry cacheEntry) {
		this.result = result;
		this.cacheEntry = cacheEntry;
		this.error = null;
	}

	private Response(VolleyError error) {
		this.result = null;
		this.cacheEntry = null;
		this.error = error;
	}

	/**
	 * Only the error field decides success; a successful result may itself be null.
	 */
	public boolean isSuccess() {
		return error == null ;
	}

}
