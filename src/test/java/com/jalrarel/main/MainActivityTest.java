/*
 * Robolectric tests that drive MainActivity through the Screen helper and check both what the
 * screen shows and the state of the WearableManager singleton. Every test reaches the same manager
 * through getInstance(), so the @Before method resets it before each run. Between them, the tests
 * cover which preference rows are listed, taps that scan, connect, disconnect or rename, an
 * address passed as a byte array in the start intent, the first-start notification access prompt,
 * the install intent for an asset, and the about screen.
 */
package com.jalrarel.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;

import com.jalrarel.kctets.btnotification.R;
import com.jalrarel.util.UTIL;
import com.mediatek.wearable.StandInWatch;
import com.mediatek.wearable.WearableManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Screen;
import testsupport.Watch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The assertions on rows, titles and summaries below observe changes made to this instance's
     * connection and remote device.
     */
    private final WearableManager wm = WearableManager.getInstance();

    @Before
    public void noWatch() {
        // Bluetooth is switched back on because the scan test turns it off, then the manager is
        // disconnected and its device cleared, so no test inherits a watch or a connection from an
        // earlier one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        wm.disconnect();
        wm.setRemoteDevice(null);
    }

    @Test
    public void settingsRowsShowOnceAWatchIsConnected() {
        MainActivity activity = Screen.start();
        // Screen.rows walks nested groups in order, so a group's key comes before its children's
        // keys; the keys are compared exactly as they are spelled.
        assertEquals(List.of("connetion_status", "app_info", "setting_base"), Screen.rows(activity));

        // The same activity instance, which is not restarted, then lists ten rows, so the list is
        // rebuilt while the activity runs.
        wm.setRemoteDevice(Watch.device());
        wm.connect();
        assertEquals(List.of("connetion_status", "app_info", "find_me", "setting_base", "btnotification",
                "alert_set_preference", "about", "scan", "applications", "changename"), Screen.rows(activity));
    }

    @Test
    public void deviceRowScansConnectsAndDisconnects() {
        MainActivity activity = Screen.start();
        // With no remote device set, tapping the device row opens the scan screen instead of
        // connecting.
        Screen.tap(activity, "app_info");
        assertEquals(DeviceScanActivity.class.getName(), Screen.nextActivity(activity));

        // Once a device is set, the same row toggles: the first tap connects and shows the
        // connected summary, and the second disconnects.
        wm.setRemoteDevice(Watch.device());
        Screen.tap(activity, "app_info");
        assertTrue(wm.isAvailable());
        assertEquals(activity.getString(R.string.connected), activity.findPreference("app_info").getSummary().toString());
        Screen.tap(activity, "app_info");
        assertFalse(wm.isAvailable());
        assertEquals(activity.getString(R.string.disconnected), activity.findPreference("app_info").getSummary().toString());
    }

    @Test
    public void scanRowRefusesOrFindsAndConnectsAWatch() {
        wm.setRemoteDevice(Watch.device());
        MainActivity activity = Screen.start();
        // Drains the intent queued during start, so the null check further down sees only what the
        // scan taps start; aboutRowAndSpeechEngineInstall shows that a start with a device set
        // queues an install intent.
        Screen.nextActivity(activity);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Every scan tap uses tapSlowly, because the row ignores a second tap within 800 ms of the
        // last.
        Screen.tapSlowly(activity, "scan");
        assertEquals(activity.getString(R.string.pls_switch_bt_on), ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        wm.connect();
        // While a watch is connected, scanning is refused with a toast, and no activity is
        // started.
        Screen.tapSlowly(activity, "scan");
        assertEquals(activity.getString(R.string.cannot_scan), ShadowToast.getTextOfLatestToast());
        assertNull(Screen.nextActivity(activity));

        wm.disconnect();
        Screen.tapSlowly(activity, "scan");
        assertEquals(DeviceScanActivity.class.getName(), Screen.nextActivity(activity));
        // Robolectric only records started activities, so the scan screen is built here by hand to
        // receive the broadcast.
        DeviceScanActivity scan = org.robolectric.Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(found).setName("Watch 2");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // Idling the main looper delivers the found-device broadcast, so the list's first item is
        // that device's name.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Watch 2", scan.getListAdapter().getItem(0));
        // Tapping the listed entry makes it the manager's remote device and connects it.
        shadowOf(scan.getListView()).performItemClick(0);
        assertEquals(found, wm.getRemoteDevice());
        assertTrue(wm.isAvailable());
    }

    @Test
    public void renameReachesTheWatchAndTheDeviceRow() throws Exception {
        MainActivity activity = Screen.start();
        // Watch.connect returns the watch whose name is checked later; disconnecting straight
        // afterwards makes the rename row answer with the no-connection toast.
        StandInWatch watch = Watch.connect();
        wm.disconnect();
        Screen.tapSlowly(activity, "changename");
        assertEquals(activity.getString(R.string.no_connect), ShadowToast.getTextOfLatestToast());

        wm.connect();
        // After reconnecting, the rename reaches the watch and retitles the device row, and the
        // first recorded broadcast carries the name-changed action.
        rename(activity, "Wrist");
        assertEquals("Wrist", watch.getName());
        assertEquals("Wrist", activity.findPreference("app_info").getTitle().toString());
        assertEquals("com.jalrarel.bluetoothle.action.DEVICE_NAME_CHANGED_ACTION",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // Renaming to the name already set sends no further broadcast, because the broadcast count
        // stays the same.
        int broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        rename(activity, "Wrist");
        assertEquals(broadcasts, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
        // A newly started activity reads the name back, so the new name outlives the activity
        // instance.
        assertEquals("Wrist", ((CustomPreference) Screen.start().findPreference("app_info")).getCurrentName());
    }

    /**
     * Opens the rename dialog, types into its text field and confirms, then idles the main looper
     * so that work posted by the button runs before the caller asserts; tapSlowly lets two renames
     * run back to back.
     */
    private static void rename(MainActivity activity, String name) {
        Screen.tapSlowly(activity, "changename");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.content_selector)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void hotKnotAddressConnects() {
        // A five-byte extra leaves no device set, while the six-byte one below yields a connected
        // device whose address is StandInWatch.ADDRESS.
        Screen.start(new Intent().putExtra(MainActivity.HOTKNOT_EXTRA, new byte[] {0, 0x11, 0x22, 0x33, 0x44}));
        assertNull(wm.getRemoteDevice());
        Screen.start(new Intent().putExtra(MainActivity.HOTKNOT_EXTRA, new byte[] {0, 0x11, 0x22, 0x33, 0x44, 0x55}));
        assertEquals(StandInWatch.ADDRESS, wm.getRemoteDevice().getAddress());
        assertTrue(wm.isAvailable());
    }

    @Test
    public void firstStartPromptsForNotificationAccess() throws Exception {
        MainActivity activity = Screen.start();
        // On first start, the latest dialog is the notification-listener prompt.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.notificationlistener_prompt_title),
                shadowOf(prompt).getTitle().toString());
        Screen.nextActivity(activity);
        // Accepting the prompt opens the listener settings by action and stores "NO" under
        // isInitialApply, the same value UpdateCheckTest stores so that its tests start with the
        // prompt already answered.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", Screen.nextActivity(activity));
        assertEquals("NO", UTIL.readPre(activity, "mtk", "isInitialApply"));
    }

    @Test
    public void aboutRowAndSpeechEngineInstall() throws Exception {
        wm.setRemoteDevice(Watch.device());
        MainActivity activity = Screen.start();
        // With a device set, start queues a view intent for a package archive whose content URI
        // yields exactly the bytes of the speechengine.apk asset.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertArrayEquals(activity.getAssets().open("speechengine.apk").readAllBytes(),
                activity.getContentResolver().openInputStream(install.getData()).readAllBytes());

        Screen.tap(activity, "about");
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // AboutActivity is built with the intent the about row started; the first child of its
        // content view holds the app name and version text.
        AboutActivity screen = org.robolectric.Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        String text = ((android.widget.TextView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content))
                .getChildAt(0)).getText().toString();
        assertEquals("BT Notification\nVersion 1.0", text);
    }
}
