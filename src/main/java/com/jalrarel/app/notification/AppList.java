/*
 * Holds one shared map from app id to package name, plus the MaxApp counter, loaded from the
 * "applist" preferences on first use. Saved keys other than MaxApp are parsed into Integer keys,
 * and MaxApp is parsed into an Integer that starts at 0 when none is saved. Callers change the map
 * returned by getAppList in place and then pass it to saveAppList, which rewrites the whole file.
 */
package com.jalrarel.app.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrarel.main.MainApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The app ids given to packages whose notifications went to the watch, with "MaxApp", the last
 * id given; saved across starts.
 */
public class AppList {
    private static final String PREFS = "applist";
    private static final String MAX_APP = "MaxApp";
    private static AppList sInstance;
    private final Map<Object, Object> mAppList = new HashMap<Object, Object>();

    private AppList() {
        SharedPreferences sp = prefs();
        // Default for a first start; it is replaced below if the file holds MaxApp.
        mAppList.put(MAX_APP, 0);
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            if (MAX_APP.equals(entry.getKey())) {
                mAppList.put(MAX_APP, Integer.valueOf(entry.getValue().toString()));
            } else {
                // Keys become Integer so they match the autoboxed int ids that
                // NotificationReceiver18 puts; a non-numeric saved key throws
                // NumberFormatException here.
                mAppList.put(Integer.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    private static SharedPreferences prefs() {
        return MainApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AppList getInstance() {
        if (sInstance == null) {
            sInstance = new AppList();
        }
        return sInstance;
    }

    public Map<Object, Object> getAppList() {
        return mAppList;
    }

    public void saveAppList(Map<Object, Object> appList) {
        // clear() runs first so entries removed from the map also leave the file; keys and values
        // are all stored as strings, which the constructor parses back.
        SharedPreferences.Editor editor = prefs().edit().clear();
        for (Map.Entry<Object, Object> entry : appList.entrySet()) {
            editor.putString(entry.getKey().toString(), entry.getValue().toString());
        }
        editor.commit();
    }
}
