/*
 * Holds one HTTP call's URL, RequestParam, listeners and cancel flag, and splits its work across
 * two threads. HttpService reads getHeaders and getPostParams while sending, calls parse on its
 * worker thread, then calls deliver on the main thread. Subclasses supply parseNetworkResponse and
 * deliverResponse, and may override getHeaders and getParams. The canceled flag is the only state
 * shared between those threads, and it is checked only at delivery time.
 */
package com.pelronor.bcpcs.http;

import java.util.Collections;
import java.util.Map;

/**
 * Base of all requests: where it goes, what it sends and who hears the result. HttpService sends
 * it, hands the reply to parseNetworkResponse and delivers the result on the main thread.
 */
public abstract class Request<T> {
	private String url;
	private final Response.ErrorListener errorListener;
	private RequestParam requestParam;
	private boolean hasInputStream;
	private Response.ProgressListener mProgressListerner;
	/**
	 * Volatile because cancel may run on any thread while deliver reads it on the main thread.
	 */
	private volatile boolean canceled;

	public Request(Response.ErrorListener listener) {
		// The URL is left null here and must be set with setUrl before the request is sent, since
		// the sender opens getUrl as-is.
		this(1, null, listener);
	}

	/** HttpService posts every request, whatever the method. */
	public Request(int method, String url, Response.ErrorListener listener) {
		this.url = url;
		this.errorListener = listener;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public RequestParam getRequestParam() {
		return requestParam;
	}

	public void setRequestParam(RequestParam requestParam) {
		this.requestParam = requestParam;
	}

	/** True when any reply but text or JSON is to be read as a stream (NetworkResponse.httpEntity). */
	public boolean hasInputStream() {
		return hasInputStream;
	}

	public void setHasInputStream(boolean hasInputStream) {
		this.hasInputStream = hasInputStream;
	}

	/** HttpService caches no reply, so there is nothing to turn on or off. */
	public void setShouldCache(boolean shouldCache) {
	}

	public Response.ProgressListener getmProgressListerner() {
		return mProgressListerner;
	}

	public void setmProgressListerner(Response.ProgressListener progressListener) {
		this.mProgressListerner = progressListener;
	}

	/** A cancelled request delivers nothing. */
	public void cancel() {
		canceled = true;
	}

	public Map<String, String> getHeaders() throws AuthFailureError {
		// No extra headers by default; HttpService sets each returned entry as a request property
		// before writing the body.
		return Collections.emptyMap();
	}

	protected Map<String, String> getParams() throws AuthFailureError {
		// Null means no params: HttpService then posts an empty form, or only the file parts when
		// the request has files.
		return null;
	}

	protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

	protected abstract void deliverResponse(T response);

	public void deliverError(VolleyError error) {
		// With no error listener, errors are dropped silently.
		if (errorListener != null)
			errorListener.onErrorResponse(error);
	}

	/** The params to post, for the sender (getParams is the subclasses' to fill). */
	public Map<String, String> getPostParams() throws AuthFailureError {
		return getParams();
	}

	/** Runs on the sender's thread: parseNetworkResponse for the sender. */
	public Response<T> parse(NetworkResponse response) {
		return parseNetworkResponse(response);
	}

	/** Runs on the main thread: the result or the error, unless the request was cancelled. */
	public void deliver(Response<T> response) {
		// This is checked when delivery runs, not when the reply arrives, so a cancel made after
		// parsing but before delivery still suppresses the result; parse has already run by then.
		if (canceled)
			return;
		if (response.isSuccess())
			deliverResponse(response.result);
		else
			deliverError(response.error);
	}
}
