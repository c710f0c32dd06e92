/*
 * Holds one shared set of blocked package names, loaded once from the string set stored under
 * "blocklist" in the preferences file of the same name. setBlocked changes the set and then writes
 * the whole set back. getBlockList returns the live set, which readers such as
 * NotificationReceiver18 test with contains.
 */
package com.jalrarel.app.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrarel.main.MainApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * The packages whose notifications the user turned off; saved across starts.
 */
public class BlockList {
    private static final String PREFS = "blocklist";
    private static BlockList sInstance;
    private final HashSet<CharSequence> mBlockList = new HashSet<CharSequence>();

    private BlockList() {
        // Copies the stored strings into this set; on a first start the empty default leaves it
        // empty.
        mBlockList.addAll(prefs().getStringSet(PREFS, new HashSet<String>()));
    }

    private static SharedPreferences prefs() {
        return MainApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized BlockList getInstance() {
        if (sInstance == null) {
            sInstance = new BlockList();
        }
        return sInstance;
    }

    public HashSet<CharSequence> getBlockList() {
        return mBlockList;
    }

    public void setBlocked(String packageName, boolean blocked) {
        if (blocked) {
            mBlockList.add(packageName);
        } else {
            mBlockList.remove(packageName);
        }
        // putStringSet needs Strings while the list holds CharSequences, so a new set of Strings
        // is built from it each time.
        Set<String> saved = new HashSet<String>();
        for (CharSequence p : mBlockList) {
            saved.add(p.toString());
        }
        prefs().edit().putStringSet(PREFS, saved).commit();
    }
}
