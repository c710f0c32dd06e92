/*
 * Stores the current screen height and width as set by callers, and looks up a package's app id in
 * AppList.
 */
package com.jalrarel.main;

import com.jalrarel.app.notification.AppList;

import java.util.Map;

public class Utils {
    private static int sCurrHeight;
    private static int sCurrWidth;

    public static void setCurrHeight(int height) {
        sCurrHeight = height;
    }

    public static void setCurrWidth(int width) {
        sCurrWidth = width;
    }

    /**
     * The AppList key (the app id) under which the package is saved, or null.
     */
    public static String getKeyFromValue(CharSequence value) {
        for (Map.Entry<Object, Object> entry : AppList.getInstance().getAppList().entrySet()) {
            // Values are compared as strings, so the Integer MaxApp value is checked too; the
            // first match wins, and a null value always gives null.
            if (value != null && entry.getValue().toString().equals(value.toString())) {
                return entry.getKey().toString();
            }
        }
        return null;
    }
}
