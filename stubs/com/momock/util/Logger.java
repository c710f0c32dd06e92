/*
 * Replacement for the momock utility library's Logger (not served by Maven Central): the calls
 * this project makes, written over android.util.Log.
 */
package com.momock.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "momock";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(Throwable e) {
        Log.e(TAG, e.toString(), e);
    }
}
