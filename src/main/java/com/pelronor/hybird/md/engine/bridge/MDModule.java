/*
 * Base of every page module. It keeps the Context and the MDWebview it was built for. A method
 * reports its result by passing the page's callback id to excuteCallback, which hands a
 * CallbackInfo to that same webview.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.content.Context;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * A page module: the page calls its public (String param, String callbackId) methods by name, and
 * it answers through excuteCallback. One instance serves one webview.
 */
public abstract class MDModule {
    protected Context mContext;
    protected MDWebview mWebview;

    public MDModule(Context context, MDWebview webview) {
        this.mContext = context;
        this.mWebview = webview;
    }

    /** Calls the page's callback with data, and err when it failed. */
    public void excuteCallback(String callbackId, String data, String err) {
        // The callback goes to the webview given at construction, so a module cannot answer
        // another page.
        mWebview.executeCallback(new CallbackInfo(callbackId, data, err));
    }

    /** Runs when the module's page goes away. */
    public void clean() {
    }
}
