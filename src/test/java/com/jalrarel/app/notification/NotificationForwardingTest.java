/*
 * Robolectric tests of forwarding posted notifications to the watch. The listener service gives
 * each new package an app id and sends one frame per notification, while excluded packages and
 * packages blocked on the app list screen send nothing. The accessibility receiver forwards on SDK
 * 17, and an enabled listener keeps MainActivity from prompting.
 */
package com.jalrarel.app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import com.jalrarel.main.MainActivity;
import com.mediatek.wearable.StandInWatch;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Screen;
import testsupport.Watch;

@RunWith(RobolectricTestRunner.class)
public class NotificationForwardingTest {
    private static StatusBarNotification posted(String pkg) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle("Anna").setContentText("Lunch?").setTicker("Anna: Lunch?").setWhen(1234L).build();
        // Every notification built here has the same content, so frames differ only in package and
        // app id.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 1234L);
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void postedNotificationReachesTheWatchWithANewAppId() {
        StandInWatch watch = Watch.connect();
        NotificationReceiver18 listener = Robolectric.buildService(NotificationReceiver18.class).create().get();
        listener.onNotificationPosted(posted("com.chat"));
        listener.onNotificationPosted(posted("com.mail"));
        // The first payload is 1+1+8+1+12+1+4+1+4+1+6 = 40 bytes, and the second package gets id
        // 2.
        assertEquals(List.of("mtk_noti noti_apk 0 0 40 1\ncom.chat\nAnna: Lunch?\n1234\nAnna\nLunch?",
                "mtk_noti noti_apk 0 0 40 2\ncom.mail\nAnna: Lunch?\n1234\nAnna\nLunch?"), watch.received());

        // Clearing the singleton makes getInstance rebuild the list. The rebuilt list still maps 2
        // to com.mail and MaxApp to 2, so the ids outlive the instance.
        ReflectionHelpers.setStaticField(AppList.class, "sInstance", null);
        assertEquals("com.mail", AppList.getInstance().getAppList().get(2));
        assertEquals(2, AppList.getInstance().getAppList().get("MaxApp"));
    }

    @Test
    public void listedPackagesSendNothingAndTheAppListTogglesTheBlock() {
        StandInWatch watch = Watch.connect();
        install("com.chat");
        NotificationReceiver18 listener = Robolectric.buildService(NotificationReceiver18.class).create().get();
        // Neither the system UI nor this app's own package reaches the watch.
        listener.onNotificationPosted(posted("com.android.systemui"));
        listener.onNotificationPosted(posted("com.jalrarel.kctets.btnotification"));

        NotificationAppListActivity apps = Robolectric.buildActivity(NotificationAppListActivity.class).setup().get();
        // Finds the com.chat row, which appears because install registered the package.
        int row = -1;
        for (int i = 0; i < apps.getListAdapter().getCount(); i++) {
            if ("com.chat".equals(apps.getListAdapter().getItem(i))) {
                row = i;
            }
        }
        // The first click blocks com.chat and the second lifts the block.
        shadowOf(apps.getListView()).performItemClick(row);
        listener.onNotificationPosted(posted("com.chat"));
        assertEquals(List.of(), watch.received());

        shadowOf(apps.getListView()).performItemClick(row);
        listener.onNotificationPosted(posted("com.chat"));
        assertEquals(1, watch.received().size());
    }

    @Test
    public void accessibilityReceiverForwardsBelowSdk18() throws Exception {
        StandInWatch watch = Watch.connect();
        // SDK 17 selects the accessibility path in the receiver.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        NotificationReceiver receiver = new NotificationReceiver();
        Watch.await(() -> true);
        AccessibilityEvent empty = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        empty.setPackageName("com.chat");
        // An event with no notification attached sends nothing.
        receiver.onAccessibilityEvent(empty);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.chat");
        event.setParcelableData(posted("com.chat").getNotification());
        Thread.sleep(200);
        receiver.onAccessibilityEvent(event);
        Watch.await(() -> watch.received().size() == 1);
        // This frame stops after the time: 1+1+8+1+12+1+4 = 28 bytes, with no texts.
        assertEquals("mtk_noti noti_apk 0 0 28 1\ncom.chat\nAnna: Lunch?\n1234", watch.received().get(0));
    }

    @Test
    public void enabledListenerEndsThePrompt() {
        // Lists the app's NotificationReceiver18 as an enabled notification listener before
        // MainActivity starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                "com.jalrarel.kctets.btnotification/com.jalrarel.app.notification.NotificationReceiver18");
        MainActivity activity = Screen.start();
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
