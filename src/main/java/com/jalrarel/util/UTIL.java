package com.jalrarel.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UTIL {
    /**
     * Throws when the key was never saved, so a caller can tell a first start.
     */
    public static String readPre(Context context, String file, String key) throws Exception {
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        if (!sp.contains(key)) {
            throw new Exception("no saved value for " + key);
        }
        return sp.getString(key, null);
    }

    public static void savePre(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
