/*
 * Holds the three values handed to MDWebview.executeCallback, with fields left public and mutable.
 */
package com.pelronor.hybird.md.engine.entity;

/**
 * A page callback: its id, and the data and error it is called with.
 */
public class CallbackInfo {
    public String callbackId;
    public String data;
    public String err;

    public CallbackInfo(String callbackId, String data, String err) {
        this.callbackId = callbackId;
        this.data = data;
        this.err = err;
    }
}
