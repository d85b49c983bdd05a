/*
 * Wraps android.util.Log so every SDK message uses the one TAG. d, i, w and e map to the matching
 * log levels, and the two-argument e also logs the throwable's stack trace.
 */
package com.ralrovik.adsdk.util;

import android.util.Log;

/** Log lines of the SDK, under one tag. */
public final class AhmLogger {
    private static final String TAG = "AhmAdSdk";

    private AhmLogger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
