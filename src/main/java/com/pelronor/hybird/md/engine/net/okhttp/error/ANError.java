/*
 * Carries an error code with the exception message. The code is fixed when the error is built and
 * is read back through getErrorCode.
 */
package com.pelronor.hybird.md.engine.net.okhttp.error;

/**
 * A failed request: the HTTP status, or 0 when no reply came, and what went wrong.
 */
@SuppressWarnings("serial")
public class ANError extends Exception {
    private final int errorCode;

    public ANError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
