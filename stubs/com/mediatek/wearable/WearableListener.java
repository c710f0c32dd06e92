/* Stand-in for the vendor wearable SDK: listener of the link to the watch. */
package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;

public interface WearableListener {
    void onModeSwitch(int mode);

    void onDeviceScan(BluetoothDevice device);

    void onDeviceChange(BluetoothDevice device);

    void onConnectChange(int oldState, int newState);
}
