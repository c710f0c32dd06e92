/*
 * Registers a receiver on the application context, once per process, for two broadcasts. A
 * proximity state update stores its state value in PxpFmStatusRegister as the alert status. An
 * adapter state change is passed to LocalBluetoothLEManager as a boolean, but only for the settled
 * ON and OFF states.
 */
package com.jalrarel.bluetoothle;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mediatek.pxpfmp.LocalBluetoothLEManager;
import com.mediatek.pxpfmp.ProximityProfileService;
import com.mediatek.pxpfmp.PxpFmStatusRegister;

/**
 * Starts the Find Me server and the proximity service, follows Bluetooth on and off, and keeps
 * PxpFmStatusRegister's alert status from the proximity service's broadcasts.
 */
public class LocalPxpFmpController {
    private static final String ACTION_UPDATE_PXP_STATE = "com.mediatek.pxpfmp.action.UPDATE_PXP_STATE";
    /**
     * Guards against a second registration, which would deliver each broadcast twice.
     */
    private static boolean sInited = false;

    public static synchronized void initPxpFmpFunctions(Context context) {
        if (sInited) {
            return;
        }
        sInited = true;
        // Registering on the application context keeps the receiver active after the calling
        // activity ends.
        Context app = context.getApplicationContext();
        final LocalBluetoothLEManager manager = LocalBluetoothLEManager.getInstance(app);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(ACTION_UPDATE_PXP_STATE);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (ACTION_UPDATE_PXP_STATE.equals(intent.getAction())) {
                    PxpFmStatusRegister.getInstance().setPxpAlertStatus(
                            intent.getIntExtra(ProximityProfileService.INTENT_EXTRA_STATE, 0));
                    return;
                }
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // TURNING_ON, TURNING_OFF and the ERROR default are skipped, so the manager hears
                // each settled change only once.
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    manager.onBluetoothStatusChange(state == BluetoothAdapter.STATE_ON);
                }
            }
        }, filter);
    }
}
