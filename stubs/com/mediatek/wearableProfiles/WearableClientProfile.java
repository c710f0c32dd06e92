/*
 * Stand-in for the vendor wearable SDK: a GATT client profile of the watch. It gets the GATT
 * callbacks of the link that WearableClientProfileManager opens.
 */
package com.mediatek.wearableProfiles;

import android.bluetooth.BluetoothGattCallback;

import java.util.TreeSet;
import java.util.UUID;

public class WearableClientProfile extends BluetoothGattCallback {
    private final TreeSet<UUID> uuids = new TreeSet<UUID>();
    private boolean rssiEnabled;

    public void addUuids(TreeSet<UUID> characteristics) {
        uuids.addAll(characteristics);
    }

    public void enableRssi(boolean enabled) {
        rssiEnabled = enabled;
    }
}
