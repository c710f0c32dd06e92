package com.jalrarel.app.notification;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Packages whose notifications never go to the watch: the system's own (ignore list), and this
 * app with the speech engine it brings (exclusion list).
 */
public class IgnoreList {
    private static final IgnoreList sInstance = new IgnoreList();
    private final HashSet<String> mIgnoreList = new HashSet<String>(Arrays.asList("android",
            "com.android.systemui", "com.android.providers.downloads", "com.android.bluetooth"));
    private final HashSet<String> mExclusionList = new HashSet<String>(Arrays.asList(
            "com.jalrarel.kctets.btnotification", "com.baidu.android.speechengine"));

    public static IgnoreList getInstance() {
        return sInstance;
    }

    public HashSet<String> getIgnoreList() {
        return mIgnoreList;
    }

    public HashSet<String> getExclusionList() {
        return mExclusionList;
    }
}
