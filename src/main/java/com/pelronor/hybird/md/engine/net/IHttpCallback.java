/*
 * Receives a request's result, upload progress in bytes, or failure code and message.
 */
package com.pelronor.hybird.md.engine.net;

import java.util.Map;

/**
 * HttpControl 的请求回调，均在主线程执行
 */
public interface IHttpCallback {
    void callbackSuccess(Map<String, String> headers, String body);

    void callProcess(long done, long total);

    void callbackFaild(int code, String message);
}
