/*
 * An end-to-end run through MainActivity of find-me and proximity alerting. The find_me row writes
 * an alert level to the watch's GATT alert characteristic, and the proximity row arms an alert
 * that is raised when a falling RSSI is polled. A Bluetooth off/on cycle closes and reopens
 * FmpGattServer's GATT server, and an alert-level write from the watch makes the phone vibrate
 * until it disconnects.
 */
package com.mediatek.pxpfmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.SwitchPreference;

import com.jalrarel.main.MainActivity;
import com.mediatek.wearable.WearableManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import testsupport.Screen;
import testsupport.Watch;

@RunWith(RobolectricTestRunner.class)
public class FindMeAndProximityScreenTest {
    /**
     * Reads the first byte of the alert-level characteristic in the watch's first GATT service,
     * which is the value the phone last wrote.
     */
    private static int watchAlertLevel() {
        return WearableManager.getInstance().getWatch().gattServices().get(0)
                .getCharacteristic(BleGattUuid.Char.ALERT_LEVEL).getValue()[0];
    }

    @Test
    @SuppressWarnings("deprecation")
    public void findMeAndProximityAlertFromTheMainScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Screen.start();
        final ProximityProfileService pps = ProximityProfileService.getDefault(app);
        final FmpGattServer server = FmpGattServer.getInstance(app);
        // Both singletons finish starting before the watch connects and its GATT link comes up at
        // -60 dBm.
        Watch.await(() -> pps.handler != null && server.gattServer != null);
        Watch.connect();
        BluetoothGatt gatt = Watch.gattUp();
        shadowOf(gatt).setRssi(-60);
        Watch.await(() -> pps.gattReady);

        Screen.tap(activity, "find_me");
        // Tapping find_me writes level 2 and changes the row's title; tapping again writes 0 and
        // restores the title.
        assertEquals(2, watchAlertLevel());
        assertEquals("Finding the watch… tap to stop", activity.findPreference("find_me").getTitle().toString());
        Screen.tap(activity, "find_me");
        assertEquals(0, watchAlertLevel());
        assertEquals("Find my watch", activity.findPreference("find_me").getTitle().toString());

        Screen.tap(activity, "alert_set_preference");
        // The RSSI drops only after the tx power has been read; advancing 1500 ms lets a poll see
        // -70 and raise status 3, which writes level 2.
        Watch.await(() -> pps.txPowerRead);
        shadowOf(gatt).setRssi(-70);
        Watch.advance(1500);
        Watch.await(() -> PxpFmStatusRegister.getInstance().getPxpAlertStatus() == 3);
        assertEquals(2, watchAlertLevel());
        assertEquals("Alert: the watch is out of range", activity.findPreference("alert_set_preference").getSummary().toString());
        // The second tap clears the alert and writes 0; the third tap re-checks the switch, and a
        // fresh activity shows it checked, so the setting persists.
        Screen.tap(activity, "alert_set_preference");
        Watch.await(() -> PxpFmStatusRegister.getInstance().getPxpAlertStatus() == 0);
        assertEquals(0, watchAlertLevel());
        Screen.tap(activity, "alert_set_preference");
        assertTrue(((SwitchPreference) Screen.start().findPreference("alert_set_preference")).isChecked());

        // STATE_OFF makes the server close its GATT server, and STATE_ON opens a new one.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Watch.await(() -> server.gattServer == null);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Watch.await(() -> server.gattServer != null);
        // Robolectric's MediaPlayer shadow needs media info for each data source, so this provider
        // supplies an empty one for every source before any alert sound is played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BleGattUuid.Char.ALERT_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A level-2 write from the watch starts vibration, and disconnecting that device stops it.
        shadowOf(server.gattServer).notifyOnCharacteristicWriteRequest(Watch.device(), 1, level, false, false, 0, new byte[] {2});
        assertTrue(shadowOf(vibrator).isVibrating());
        shadowOf(server.gattServer).notifyDisconnection(Watch.device());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
