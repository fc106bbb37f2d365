/*
 * Carries a business call's outcome: onSucess with the data, onError otherwise.
 */
package com.pelronor.bcpcs.auth;

/**
 * 业务调用结果回调
 */
public interface Callback {
    void onSucess(String data);

    void onError(String data);
}
