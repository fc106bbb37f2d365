package com.pelronor.bcpcs.http;

/**
 * Indicates that the server responded with an error response.
 * 服务端处理错误返回
 */
public class ServerError extends VolleyError {
    /**
     * Keeps the server reply; the no-argument form below carries none.
     */
    public ServerError(NetworkResponse networkResponse) {
        super(networkResponse);
    }

    public ServerError() {
        super();
    }
}
