/*
 * Thin wrappers over android.util.Log: the forms without a tag log under one fixed app tag, the
 * others under the caller's tag, each at the verbose, debug, warn or error level its name gives.
 */
package com.lordavia.core.util;

import android.util.Log;

public class Logger {

    /**
     * The tag every call without its own tag shares, so one logcat filter on it catches all of
     * them.
     */
    private static final String TAG = "ShortVideoEditor";

    public static void log(String msg) {
        Log.v(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, Throwable e) {
        Log.w(tag, e);
    }

    public static void warn(String tag, String msg, Throwable e) {
        Log.w(tag, msg, e);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
