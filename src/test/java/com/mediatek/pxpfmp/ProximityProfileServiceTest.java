/*
 * Tests that ProximityProfileService broadcasts state 3 on UPDATE_PXP_STATE when the polled RSSI
 * falls, and state 0 when it recovers. A receiver registered first records each state in order,
 * and the test clock is advanced so that a poll runs after each RSSI change.
 */
package com.mediatek.pxpfmp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Watch;

@RunWith(RobolectricTestRunner.class)
public class ProximityProfileServiceTest {
    /** States broadcast so far; a receiver collects them on the main thread that the test runs. */
    private final List<Integer> states = new ArrayList<Integer>();

    @Test
    public void rssiOutOfRangeRaisesAndInRangeClearsTheAlert() throws Exception {
        // The receiver is registered before the service is created, so no state broadcast is
        // missed.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(ProximityProfileService.INTENT_EXTRA_STATE, -1));
            }
        }, new IntentFilter("com.mediatek.pxpfmp.action.UPDATE_PXP_STATE"));
        final ProximityProfileService pps = ProximityProfileService.getDefault(RuntimeEnvironment.getApplication());
        Watch.await(() -> pps.handler != null);
        Watch.connect();
        // The GATT link comes up at -60 dBm, and the service must report it ready before
        // parameters are set.
        BluetoothGatt gatt = Watch.gattUp();
        shadowOf(gatt).setRssi(-60);
        Watch.await(() -> pps.gattReady);

        // The last argument, 1500, is the same amount the clock is advanced by below, so each
        // advance lets a poll run.
        pps.setPxpParameters(true, true, 1, 65, true, 2, 1500);
        Watch.await(() -> pps.txPowerRead);
        // Once the tx power has been read, -70 dBm is reported, and the next poll raises state 3.
        shadowOf(gatt).setRssi(-70);
        Watch.advance(1500);
        Watch.await(() -> states.contains(3));
        // Returning to -60 dBm clears the alert, and exactly two broadcasts are expected, 3 then
        // 0.
        shadowOf(gatt).setRssi(-60);
        Watch.advance(1500);
        Watch.await(() -> states.size() == 2);
        assertEquals(List.of(3, 0), states);
    }
}
