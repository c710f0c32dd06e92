/*
 * Robolectric UI tests through MainActivity and a connected watch. They cover installing and
 * removing watch apps from the applications screen, and the firmware menu item that follows the
 * watch's fota type reply together with the update status text. They also check the fota type
 * request and the music frames exchanged once connected. The helpers idle the main looper so
 * queued work has run before views are read.
 */
package com.jalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jalrarel.app.applist.ApplistActivity;
import com.jalrarel.app.fota.UpdateFirmwareActivity;
import com.jalrarel.main.MainActivity;
import com.mediatek.wearable.StandInWatch;
import com.mediatek.wearable.WearableManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Screen;
import testsupport.Watch;

@RunWith(RobolectricTestRunner.class)
public class WatchAppsFirmwareMusicTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(ApplistActivity apps) {
        idle();
        List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; i < apps.getListAdapter().getCount(); i++) {
            rows.add((String) apps.getListAdapter().getItem(i));
        }
        return rows;
    }

    private void install(ApplistActivity apps, File file) {
        // Menu item 1 starts a picker for a result; feeding back a file URI with RESULT_OK acts as
        // the user choosing that file.
        shadowOf(apps).clickMenuItem(1);
        Intent pick = shadowOf(apps).getNextStartedActivityForResult().intent;
        shadowOf(apps).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void applicationsRowInstallsAndUninstallsWatchApps() throws Exception {
        StandInWatch watch = Watch.connect();
        MainActivity main = Screen.start();
        Screen.nextActivity(main);
        Screen.tap(main, "applications");
        Intent open = shadowOf(main).getNextStartedActivity();
        ApplistActivity apps = Robolectric.buildActivity(ApplistActivity.class, open).setup().get();
        // No apps are listed at first.
        assertEquals(List.of(), rows(apps));

        File clock = tmp.newFile("clock.vxp");
        Files.write(clock.toPath(), new byte[] {1, 2});
        install(apps, clock);
        assertEquals(List.of("clock"), rows(apps));
        // The watch refuses an empty file, a toast shows its code -1, and the list keeps only
        // clock.
        install(apps, tmp.newFile("empty.vxp"));
        assertEquals(List.of("clock"), rows(apps));
        assertEquals("The watch refused: -1", ShadowToast.getTextOfLatestToast());

        // Tapping the row and confirming the dialog removes the app from both the list and the
        // watch.
        shadowOf(apps.getListView()).performItemClick(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(), rows(apps));
        assertEquals(List.of(), watch.apps());

        // Once disconnected, the applications row shows a toast instead of opening.
        WearableManager.getInstance().disconnect();
        Screen.tap(main, "applications");
        assertEquals("The watch is not connected", ShadowToast.getTextOfLatestToast());
    }

    private static android.view.Menu menu(MainActivity main) {
        idle();
        return shadowOf(main).getOptionsMenu();
    }

    private UpdateFirmwareActivity chooseFirmware(MainActivity main, File file) {
        // The first menu item is the firmware update. Its picker uses ACTION_GET_CONTENT with
        // request code 200, and the result makes MainActivity start UpdateFirmwareActivity, which
        // is built from that intent.
        shadowOf(main).clickMenuItem(menu(main).getItem(0).getItemId());
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(200, pick.requestCode);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent open = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(UpdateFirmwareActivity.class, open).setup().get();
    }

    private static String status(UpdateFirmwareActivity update) {
        idle();
        // Relies on the status TextView being the first child of the layout's root view; a layout
        // change would move it.
        TextView status = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) update
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return status.getText().toString();
    }

    @Test
    public void firmwareMenuItemSendsTheChosenFileAndShowsTheResult() throws Exception {
        MainActivity main = Screen.start();
        StandInWatch watch = Watch.connect();
        // The first fota type reply leaves the options menu empty, and the second adds the
        // "Firmware update" item.
        watch.send("fota_type fota_type 0 0 00000011");
        assertEquals(0, menu(main).size());
        watch.send("fota_type fota_type 0 0 00010011");
        assertEquals(1, menu(main).size());
        assertEquals("Firmware update", menu(main).getItem(0).getTitle().toString());
        File firmware = tmp.newFile("fw.bin");
        // 11000 bytes go out as 5120, 5120 and 760, so five frames are sent and frame 3 carries
        // 760 bytes.
        Files.write(firmware.toPath(), new byte[11000]);

        UpdateFirmwareActivity update = chooseFirmware(main, firmware);
        assertEquals("Sending firmware… 100%", status(update));
        assertEquals(5, watch.received().size());
        assertTrue(watch.received().get(3).startsWith("fota_rock fota_rock 1 0 760 "));
        // Watch replies 2 and 3 move the status to sent and then to succeeded.
        watch.send("fota_rock fota_rock 0 0 2");
        assertEquals("Firmware sent, the watch is updating", status(update));
        watch.send("fota_rock fota_rock 0 0 3");
        assertEquals("Update succeeded", status(update));

        update = chooseFirmware(main, firmware);
        // Any other reply code is shown as a failure with that code.
        watch.send("fota_rock fota_rock 0 0 -4");
        assertEquals("Update failed (-4)", status(update));
        update = chooseFirmware(main, firmware);
        // A disconnect mid-update fails the update and removes the firmware item from the menu.
        WearableManager.getInstance().disconnect();
        assertEquals("Update failed: the watch disconnected", status(update));
        assertEquals(0, menu(main).size());
    }

    @Test
    public void connectingAsksTheFotaTypeAndMusicFollowsThePlayer() {
        MainActivity main = Screen.start();
        WearableManager wm = WearableManager.getInstance();
        // Reconnecting from scratch lets the test see the frames sent on connect, including the
        // fota type request.
        wm.disconnect();
        wm.setRemoteDevice(Watch.device());
        wm.connect();
        StandInWatch watch = wm.getWatch();
        assertTrue(watch.received().contains("fota_type fota_type 0 0 7 getType"));
        watch.send("fota_type fota_type 0 0 00010000");
        assertTrue((Boolean) ReflectionHelpers.getField(main, "mIsSupportRockFota"));

        // Earlier frames are cleared so only the music frame is compared.
        watch.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.music.metachanged")
                .putExtra("track", "Song").putExtra("playing", true));
        idle();
        // 26 is the payload length: "D 0 00 31 4 Song 30 1 1 FF" has 26 characters.
        assertEquals(List.of("mtk_msctrl msctrl_apk 0 0 26 D 0 00 31 4 Song 30 1 1 FF"), watch.received());

        // A watch frame with payload 8 makes the phone broadcast a media-next key event.
        watch.send("mtk_msctrl msctrl_apk 0 0 8");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        KeyEvent key = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, key.getKeyCode());
    }
}
