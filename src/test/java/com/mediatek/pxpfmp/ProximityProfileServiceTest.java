package com.mediatek.pxpfmp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Watch;

@RunWith(RobolectricTestRunner.class)
public class ProximityProfileServiceTest {
    private static List<Integer> states() {
        List<Integer> states = new ArrayList<Integer>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.mediatek.pxpfmp.action.UPDATE_PXP_STATE".equals(i.getAction())) {
                states.add(i.getIntExtra(ProximityProfileService.INTENT_EXTRA_STATE, -1));
            }
        }
        return states;
    }

    @Test
    public void rssiOutOfRangeRaisesAndInRangeClearsTheAlert() throws Exception {
        final ProximityProfileService pps = ProximityProfileService.getDefault(RuntimeEnvironment.getApplication());
        Watch.await(() -> pps.handler != null);
        Watch.connect();
        BluetoothGatt gatt = Watch.gattUp();
        shadowOf(gatt).setRssi(-60);
        Watch.await(() -> pps.gattReady);

        pps.setPxpParameters(true, true, 1, 65, true, 2, 1500);
        Watch.await(() -> pps.txPowerRead);
        shadowOf(gatt).setRssi(-70);
        Watch.advance(1500);
        Watch.await(() -> states().contains(3));
        shadowOf(gatt).setRssi(-60);
        Watch.advance(1500);
        Watch.await(() -> states().size() == 2);
        assertEquals(List.of(3, 0), states());
    }
}
