package com.jalrarel.app.notification;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import com.mediatek.ctrl.notification.NotificationController;
import com.jalrarel.main.MainService;
import com.jalrarel.main.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Forwards posted notifications, which it receives as accessibility events, to
 * NotificationController on one shared background thread.
 */
public class NotificationReceiver extends AccessibilityService {
    private static final String TAG = "AppManager/Noti/Receiver";

    private AccessibilityEvent mAccessibilityEvent = null;
    private Notification mNotification = null;

    private static final long EVENT_NOTIFICATION_TIMEOUT_MILLIS = 0;

    private static final int NOTIFICATION_TITLE_TYPE = 9;
    private static final int NOTIFICATION_CONTENT_TYPE = 10;

    /**
     * This is static, so one sender thread serves every instance of the service.
     */
    private static SendNotificationThread mSNThread = null;
    // sending notification in mSNThread
    private Handler mNotificationHandler;

    public NotificationReceiver() {
        // Only the first instance sets its handler here. Later instances fetch it lazily in
        // onAccessibilityEvent.
        if (mSNThread == null) {
            mSNThread = new SendNotificationThread();
            mSNThread.start();
            Log.i(TAG, "NotifiService(), NotifiService created!");
            // This can still be null, because the thread creates its handler only once run() has
            // started.
            mNotificationHandler = mSNThread.getHandler();
        }
    }

    private class ThreadNotification {
        public String[] textList;
        public CharSequence packageName;
        public String appID;
        public CharSequence tickerText;
        public long when;
        public int icon;
    }

    private class SendNotificationThread extends Thread {
        private volatile Handler mHandler;
        public static final int MESSAGE_SEND_NOTIFICATION = 1;

        ThreadNotification mThreadNotification = null;

        @Override
            public void run() {
                Looper.prepare();
                mHandler = new Handler( ) {
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case MESSAGE_SEND_NOTIFICATION:
                                mThreadNotification = (ThreadNotification) msg.obj;
                                // On SDK 18 and above, messages are taken off the queue but
                                // nothing is sent.
                                if (Build.VERSION.SDK_INT < 18) {
                                    if (mThreadNotification != null) {
                                        Map<Object, Object> applist = AppList.getInstance().getAppList();

                                        // An unknown package gets the next id. For example, MaxApp
                                        // 5 puts the package under key 6, sets MaxApp to 6 and
                                        // uses "6" as appID, replacing the value from
                                        // Utils.getKeyFromValue.
                                        if (applist.containsValue(mThreadNotification.packageName) == false) {
                                            int maxApp = Integer.parseInt(applist.get("MaxApp").toString()) + 1;
                                            applist.remove("MaxApp");
                                            applist.put("MaxApp", maxApp);
                                            applist.put(maxApp, mThreadNotification.packageName);

                                            // Save the app list....
                                            mThreadNotification.appID = maxApp + "";
                                            AppList.getInstance().saveAppList(applist);
                                        }
                                        NotificationController.getInstance(getBaseContext()).sendNotifications(mThreadNotification.appID,
                                                mThreadNotification.packageName, mThreadNotification.tickerText, mThreadNotification.when,
                                                mThreadNotification.textList);
                                        // Cleared so the field does not keep the last notification
                                        // between messages.
                                        mThreadNotification = null;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
                // Blocks for the life of the thread, handling queued messages in order.
                Looper.loop();
            }

        public Handler getHandler()
        {
            return mHandler;
        }
    }

    @Override
        public void onAccessibilityEvent(AccessibilityEvent event) {

            Log.i(TAG, "onAccessibilityEvent(), eventType=" + event.getEventType());
            if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
                return;
            }

            mAccessibilityEvent = event;
            // getParcelableData returns null when the event carries no Notification. Such events
            // are dropped.
            mNotification = (Notification) mAccessibilityEvent.getParcelableData();

            if (mNotification == null){
                return;
            }

            HashSet<CharSequence> blockList = BlockList.getInstance().getBlockList();
            HashSet<String> ignoreList = IgnoreList.getInstance().getIgnoreList();
            HashSet<String> exclusionList = IgnoreList.getInstance().getExclusionList();
            // A package on any of the three lists is suppressed.
            if (blockList.contains(event.getPackageName()) || ignoreList.contains(event.getPackageName()) ||
                    exclusionList.contains(event.getPackageName())) {
                 Log.i(TAG,"Notice: notification don't need send, package name="+mAccessibilityEvent.getPackageName());
                return;
            }
            Log.i(TAG,"Notice: notification need send, package name="+mAccessibilityEvent.getPackageName());

            Message message = new Message();
            message.what=SendNotificationThread.MESSAGE_SEND_NOTIFICATION;
            ThreadNotification threadNotification = new ThreadNotification();
            // getNotificationText reads mNotification, so that field must be assigned before this
            // call.
            threadNotification.textList = getNotificationText();
            threadNotification.packageName = mAccessibilityEvent.getPackageName();
            threadNotification.appID = Utils.getKeyFromValue(threadNotification.packageName);
            threadNotification.tickerText = mNotification.tickerText;
            threadNotification.when = mNotification.when;
            threadNotification.icon = mNotification.icon;

            message.obj = threadNotification;

            // Retries the lookup because the sender thread may not have created its handler when
            // the constructor ran. If it is still null, this notification is lost.
            if (mNotificationHandler == null) {
                mNotificationHandler = mSNThread.getHandler();
            }
            if (mNotificationHandler != null)
                mNotificationHandler.sendMessage(message);
        }

    @Override
        public void onServiceConnected() {
            Log.i(TAG, "onServiceConnected()");
            // From API 14 on, the service info is not set here in code.
            if (Build.VERSION.SDK_INT <  14) {
                setAccessibilityServiceInfo();//Not needed for Android 4.0
            }
            MainService.setNotificationReceiver(this);
        }

    /**
     * Sets the accessibility service info.
     */
    private void setAccessibilityServiceInfo() {
        Log.i(TAG, "setAccessibilityServiceInfo()");
        AccessibilityServiceInfo accessibilityServiceInfo = new AccessibilityServiceInfo();
        accessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        accessibilityServiceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // A timeout of 0 hands each event over as soon as it arrives.
        accessibilityServiceInfo.notificationTimeout = EVENT_NOTIFICATION_TIMEOUT_MILLIS;
        setServiceInfo(accessibilityServiceInfo);
    }

    @Override
        public void onInterrupt() {
            Log.i(TAG, "onInterrupt()");
        }

    @Override
        public boolean onUnbind(Intent intent) {
            Log.i(TAG, "onUnbind()");
            MainService.clearNotificationReceiver();
            // Returning false means onRebind will not be called on a later bind.
            return false;
        }

    /**
     * @return the title and content texts read from the notification's content view,
     *         or null if there is no content view or it shows a progress bar.
     */
    @SuppressWarnings("unchecked")
        private String[] getNotificationText() {
            // Returns null when there is no content view, a progress action is present, or the
            // mActions field is not found. Returns an empty array when no text actions match.
            RemoteViews remoteViews = mNotification.contentView;
            if (remoteViews == null) {
                Log.i(TAG, "remoteViews = " + remoteViews);
                return null;
            }
            Field[] fields = null;
            Field actions = null;
            String text[];
            HashMap<Integer,  String> hMap = new HashMap<Integer,  String>();

            try{
                Class<?> secretClass = RemoteViews.class;
                fields = secretClass.getDeclaredFields();
                for (Field field : fields) {
                    // Finds the private RemoteViews action list by its field name.
                    if (field.getName().equals("mActions")) {
                        actions = field;
                        break;
                    }
                }

                if (actions == null) return null;
                actions.setAccessible(true);
                ArrayList<Object> listactions = (ArrayList<Object>) actions.get(remoteViews);

                Iterator<Object> iterator = listactions.iterator();
                int i = 0;
                while (iterator.hasNext()) {

                    Object o = iterator.next();
                    // Each action's own declared fields are read by name: value, type and
                    // methodName.
                    fields = o.getClass().getDeclaredFields();
                    String methodNameStr = null;
                    Object valueObj = null;
                    Integer typeInt = null;

                    for (Field f : fields) {
                        f.setAccessible(true);

                        if (f.getName().equals("value")) {
                            //Reading text value
                            valueObj = f.get(o);
                        } else if (f.getName().equals("type"))
                            typeInt = f.getInt(o);
                        else if (f.getName().equals("methodName")) {
                            methodNameStr = (String) f.get(o);
                            // A progress action causes the whole notification to yield no text.
                            if (methodNameStr.equals("setProgress"))
                                return null;
                        }
                    }

                    // Only actions whose type is one of these two constants, and whose value is
                    // not null, are kept. Keys count up from 1.
                    if (typeInt != null && (typeInt == NOTIFICATION_TITLE_TYPE || typeInt == NOTIFICATION_CONTENT_TYPE)
                            && valueObj != null)
                        hMap.put(++i, valueObj.toString());
                }
            }catch(Exception e) {
                // After an exception, any texts collected so far are still returned.
                Log.w(TAG, "getText ERROR");
            }

            text = hMap.values().toArray(new String[0]);

            try{
                Log.i(TAG, "getNotificationText(), text list = " + Arrays.toString(text));
            }catch(Exception e) {
                Log.i(TAG,"getNotificationText Exception");
            }

            return text;
        }

}
