/*
 * Stand-in for the vendor wearable SDK: opens GATT to the watch once the WearableManager is
 * connected, discovers its services, and hands every GATT callback to the registered profiles.
 */
package com.mediatek.wearableProfiles;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import com.mediatek.wearable.WearableListener;
import com.mediatek.wearable.WearableManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WearableClientProfileManager extends BluetoothGattCallback implements WearableListener {
    private static WearableClientProfileManager instance;
    private final List<WearableClientProfile> profiles = new CopyOnWriteArrayList<WearableClientProfile>();
    private BluetoothGatt gatt;
    private boolean connected;

    public static synchronized WearableClientProfileManager getWearableClientProfileManager() {
        if (instance == null) {
            instance = new WearableClientProfileManager();
            WearableManager.getInstance().registerWearableListener(instance);
            if (WearableManager.getInstance().isAvailable()) {
                instance.onConnectChange(0, WearableManager.STATE_CONNECTED);
            }
        }
        return instance;
    }

    public void registerWearableClientProfile(WearableClientProfile profile, Handler handler) {
        if (!profiles.contains(profile)) {
            profiles.add(profile);
            if (connected) {
                profile.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        }
    }

    @Override
    public void onConnectChange(int oldState, int newState) {
        WearableManager wm = WearableManager.getInstance();
        if (newState == WearableManager.STATE_CONNECTED && gatt == null) {
            gatt = wm.getRemoteDevice().connectGatt(wm.getContext(), false, this);
        } else if (newState == WearableManager.STATE_DISCONNECTED && gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    public void onModeSwitch(int mode) {
    }

    @Override
    public void onDeviceScan(BluetoothDevice device) {
    }

    @Override
    public void onDeviceChange(BluetoothDevice device) {
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        connected = newState == BluetoothProfile.STATE_CONNECTED;
        for (WearableClientProfile p : profiles) {
            p.onConnectionStateChange(g, status, newState);
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
            gatt = null;
            g.close();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        for (WearableClientProfile p : profiles) {
            p.onServicesDiscovered(g, status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        for (WearableClientProfile p : profiles) {
            p.onCharacteristicRead(g, c, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        for (WearableClientProfile p : profiles) {
            p.onCharacteristicWrite(g, c, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        for (WearableClientProfile p : profiles) {
            p.onCharacteristicChanged(g, c);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        for (WearableClientProfile p : profiles) {
            p.onDescriptorRead(g, d, status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        for (WearableClientProfile p : profiles) {
            p.onDescriptorWrite(g, d, status);
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt g, int status) {
        for (WearableClientProfile p : profiles) {
            p.onReliableWriteCompleted(g, status);
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        for (WearableClientProfile p : profiles) {
            p.onReadRemoteRssi(g, rssi, status);
        }
    }
}
