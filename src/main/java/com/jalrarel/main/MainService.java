/*
 * Holds static app-wide flags. One tracks whether a NotificationReceiver is connected, by setting
 * and clearing a reference to it. The other records whether the watch has answered the last
 * app-config write; it starts true, so nothing appears pending at startup.
 */
package com.jalrarel.main;

import com.jalrarel.app.notification.NotificationReceiver;

/**
 * App-wide state: the connected accessibility receiver, and whether the watch has answered the
 * last operation of the watch-apps screen.
 */
public class MainService {
    private static MainService sInstance;
    private static NotificationReceiver sNotificationReceiver;
    private static boolean sWriteAppConfigDone = true;

    public static synchronized MainService getInstance() {
        if (sInstance == null) {
            sInstance = new MainService();
        }
        return sInstance;
    }

    public static boolean getWriteAppConfigStatus() {
        return sWriteAppConfigDone;
    }

    public static void setWriteAppConfigStatus(boolean done) {
        sWriteAppConfigDone = done;
    }

    /**
     * Active means a receiver has been set and not yet cleared; the receiver itself is not
     * queried.
     */
    public static boolean isNotificationReceiverActived() {
        return sNotificationReceiver != null;
    }

    public static void setNotificationReceiver(NotificationReceiver receiver) {
        sNotificationReceiver = receiver;
    }

    public static void clearNotificationReceiver() {
        sNotificationReceiver = null;
    }
}
