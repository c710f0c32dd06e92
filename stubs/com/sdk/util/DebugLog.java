/* Replacement for a small vendor utility library: debug logging over android.util.Log. */
package com.sdk.util;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "SdkDebug";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(Throwable e) {
        Log.d(TAG, e.toString(), e);
    }
}
