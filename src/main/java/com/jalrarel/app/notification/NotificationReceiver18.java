/*
 * For each posted notification, returns early if the package is blocked, ignored or excluded.
 * Otherwise it finds or creates the package's app id in AppList. It then passes the id, package,
 * ticker text, post time, title and text to NotificationController for the watch.
 */
package com.jalrarel.app.notification;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.jalrarel.main.Utils;
import com.mediatek.ctrl.notification.NotificationController;

import java.util.Map;

/**
 * From SDK 18 on, the listener that forwards posted notifications to the watch, with the same
 * lists and app ids as NotificationReceiver.
 */
public class NotificationReceiver18 extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        if (BlockList.getInstance().getBlockList().contains(packageName)
                || IgnoreList.getInstance().getIgnoreList().contains(packageName)
                || IgnoreList.getInstance().getExclusionList().contains(packageName)) {
            return;
        }
        // Looks up the id already given to this package; null means the package has no id yet.
        String appID = Utils.getKeyFromValue(packageName);
        if (appID == null) {
            Map<Object, Object> applist = AppList.getInstance().getAppList();
            // A new id is the last one given plus one. With MaxApp 4, the package gets 5, MaxApp
            // becomes 5, and the entry 5 → package is saved at once so the id survives a restart.
            int maxApp = Integer.parseInt(applist.get("MaxApp").toString()) + 1;
            applist.put("MaxApp", maxApp);
            applist.put(maxApp, packageName);
            AppList.getInstance().saveAppList(applist);
            appID = maxApp + "";
        }
        Notification n = sbn.getNotification();
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        // Title and text are sent as a two-element array, in that order.
        NotificationController.getInstance(this).sendNotifications(appID, packageName, n.tickerText, n.when,
                new String[] {String.valueOf(title), String.valueOf(text)});
    }
}
