/*
 * Wraps android.util.Log so that every call is dropped unless the DEBUG constant is true; the
 * one-argument overloads use the simple class name MyLog as their tag.
 */
package com.pelronor.bcpcs.util;

import android.util.Log;

public class MyLog {
    /**
     * Because this is a compile-time constant false, each guarded Log call is dead code; switching
     * it to true turns every level back on at once.
     */
    public static final boolean DEBUG = false;

    public static void d(String msg) {
        if (DEBUG)
            Log.d(MyLog.class.getSimpleName(), msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG)
            Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (DEBUG)
            Log.i(tag, msg);
    }

    public static void i(String msg) {
        if (DEBUG)
            Log.i(MyLog.class.getSimpleName(), msg);
    }

    public static void w(String tag, String msg) {
        if (DEBUG)
            Log.w(tag, msg);
    }

    public static void w(String msg) {
        if (DEBUG)
            Log.w(MyLog.class.getSimpleName(), msg);
    }

    public static void e(String tag, String msg) {
        if (DEBUG)
            Log.e(tag, msg);
    }

    public static void e(String msg) {
        if (DEBUG)
            Log.e(MyLog.class.getSimpleName(), msg);
    }
}
