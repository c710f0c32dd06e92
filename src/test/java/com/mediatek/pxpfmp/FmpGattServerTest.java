/*
 * Tests that alert-level writes received by FmpGattServer's GATT server drive the phone's
 * vibrator. Level 2 starts vibration and level 0 stops it; level 1 also starts it, a disconnection
 * stops it, and a level-1 alert left alone ends by itself.
 */
package com.mediatek.pxpfmp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowMediaPlayer;

import testsupport.Watch;

@RunWith(RobolectricTestRunner.class)
public class FmpGattServerTest {
    @Test
    public void alertLevelWritesRingAndDisconnectStops() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Playing an alert sound under Robolectric needs media info for the data source, so an
        // empty one is given for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final FmpGattServer server = FmpGattServer.getInstance(app);
        // The GATT server exists only once the adapter is enabled and the server has started, so
        // the test waits for it.
        Watch.await(() -> server.gattServer != null);
        ShadowBluetoothGattServer shadow = shadowOf(server.gattServer);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The characteristic is built here with the alert-level UUID; from write to write, only
        // the request id and the written byte change.
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BleGattUuid.Char.ALERT_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);

        shadow.notifyOnCharacteristicWriteRequest(Watch.device(), 1, level, false, false, 0, new byte[] {2});
        assertTrue(shadowOf(vibrator).isVibrating());
        shadow.notifyOnCharacteristicWriteRequest(Watch.device(), 2, level, false, false, 0, new byte[] {0});
        assertFalse(shadowOf(vibrator).isVibrating());

        shadow.notifyOnCharacteristicWriteRequest(Watch.device(), 3, level, false, false, 0, new byte[] {1});
        assertTrue(shadowOf(vibrator).isVibrating());
        // A disconnection stops a level-1 alert without any level-0 write.
        shadow.notifyDisconnection(Watch.device());
        assertFalse(shadowOf(vibrator).isVibrating());

        // No stop is written after this level-1 alert, so the wait below passes only if the
        // vibration ends on its own.
        shadow.notifyOnCharacteristicWriteRequest(Watch.device(), 4, level, false, false, 0, new byte[] {1});
        assertTrue(shadowOf(vibrator).isVibrating());
        Watch.await(() -> !shadowOf(vibrator).isVibrating());
    }
}
