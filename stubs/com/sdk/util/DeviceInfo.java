/* Replacement for a small vendor utility library: the screen's size in pixels, "widthxheight". */
package com.sdk.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceInfo {
    public static String getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
