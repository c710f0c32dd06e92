/*
 * Joins an app id, package, ticker, time and any texts into one newline-separated string, and
 * hands its bytes to the inherited send. A header carrying the sender tag, the receiver tag and
 * the payload byte count goes in front. A single lazily created instance, built through the
 * private constructor, serves every caller and sets only the receiver tag.
 */
package com.mediatek.ctrl.notification;

import android.content.Context;
import android.util.Log;

import com.mediatek.wearable.Controller;

import java.util.HashSet;

/**
 * Sends notifications to the watch: one message each, with the header form of
 * RemoteMusicController.sendMusicInfo and a text payload of one value a line: app id, package,
 * ticker, time, then the texts.
 */
public class NotificationController extends Controller {
    private static final String TAG = "AppManager/Noti/Controller";
    private static final String SENDER_TAG = "mtk_noti";
    private static final String RECEIVER_TAG = "noti_apk";
    private static NotificationController sInstance;

    private NotificationController() {
        super("NotificationController", 9);
        HashSet<String> tags = new HashSet<String>();
        tags.add(RECEIVER_TAG);
        setReceiverTags(tags);
    }

    /**
     * Synchronized so two threads calling for the first time at once can't each build an instance.
     */
    public static synchronized NotificationController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationController();
        }
        return sInstance;
    }

    public void sendNotifications(String appID, CharSequence packageName, CharSequence tickerText, long when,
            String[] textList) {
        StringBuilder text = new StringBuilder();
        // For appID "1", package "com.chat", ticker "Anna: Lunch?", when 1234 and texts {"Anna",
        // "Lunch?"}, this gives 40 characters. A null appID or ticker is appended as the text
        // "null".
        text.append(appID).append('\n').append(packageName).append('\n').append(tickerText).append('\n').append(when);
        // A null textList sends just the four fixed lines.
        if (textList != null) {
            for (String t : textList) {
                text.append('\n').append(t);
            }
        }
        // getBytes uses the platform default charset, so the header counts bytes, which equal
        // characters only for single-byte text.
        byte[] data = text.toString().getBytes();
        try {
            send(SENDER_TAG + " " + RECEIVER_TAG + " 0 0 " + data.length + " ", data, true, false, 0);
        } catch (IllegalStateException e) {
            // A send that throws IllegalStateException drops this notification with a warning
            // instead of passing the exception to the caller.
            Log.w(TAG, "notification not sent: " + e.getMessage());
        }
    }
}
