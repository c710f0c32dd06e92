/*
 * Keeps the GATT link to the watch while it is connected and, when asked, writes a one-byte alert
 * level to the Alert Level characteristic of the Immediate Alert service. The sole instance
 * registers itself with the profile manager when it is first built. Connection callbacks then keep
 * the stored link up to date, and findTarget reads it.
 */
package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.mediatek.wearableProfiles.GattRequestManager;
import com.mediatek.wearableProfiles.WearableClientProfile;
import com.mediatek.wearableProfiles.WearableClientProfileManager;

import java.util.TreeSet;
import java.util.UUID;

/**
 * Find Me client: writes an alert level to the watch's Immediate Alert service.
 */
public class FmpGattClient extends WearableClientProfile {
    private static final String TAG = "FmpGattClient";
    private static FmpGattClient instance = null;
    private BluetoothGatt gatt = null;

    private FmpGattClient() {
        TreeSet<UUID> uuids = new TreeSet<UUID>();
        uuids.add(BleGattUuid.Char.ALERT_LEVEL);
        addUuids(uuids);
        WearableClientProfileManager.getWearableClientProfileManager().registerWearableClientProfile(this, null);
    }

    public static synchronized FmpGattClient getInstance() {
        if (instance == null) {
            instance = new FmpGattClient();
        }
        return instance;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // Any state other than connected drops the link, so findTarget returns early after a
        // disconnect.
        gatt = (newState == BluetoothProfile.STATE_CONNECTED) ? g : null;
    }

    /**
     * Does nothing while the watch or its Immediate Alert service is not there.
     */
    public void findTarget(int level) {
        // Read once into a local so a disconnect that clears the field between the check and the
        // write can't change which link is used.
        BluetoothGatt g = gatt;
        BluetoothGattService service = (g == null) ? null : g.getService(BleGattUuid.Service.IMMEDIATE_ALERT);
        if (service == null) {
            Log.w(TAG, "findTarget: immediate alert service not available");
            return;
        }
        BluetoothGattCharacteristic alertLevel = service.getCharacteristic(BleGattUuid.Char.ALERT_LEVEL);
        // The level is stored as an unsigned 8-bit value at offset 0.
        alertLevel.setValue(level, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // No response is requested from the watch for this write.
        alertLevel.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        GattRequestManager.getInstance().writeCharacteristic(g, alertLevel);
    }
}
