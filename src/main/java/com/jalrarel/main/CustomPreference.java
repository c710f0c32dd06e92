/*
 * A settings row that registers a WearableListener when it is built and refreshes its title and
 * summary whenever the device or connection state changes. The title is the name saved in the
 * "device_name" preferences under the device address, falling back to the Bluetooth name and then
 * to the address. The summary shows connected, connecting or disconnected, or is empty when no
 * device is set. The owner calls releaseListeners so that change events stop reaching a row that
 * is no longer shown.
 */
package com.jalrarel.main;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;

import com.jalrarel.kctets.btnotification.R;
import com.mediatek.wearable.WearableListener;
import com.mediatek.wearable.WearableManager;

/**
 * The device row: the watch's name and its connection state, following both.
 */
public class CustomPreference extends Preference {
    private static final String PREFS = "device_name";

    private final WearableListener mListener = new WearableListener() {
        public void onModeSwitch(int mode) {
        }

        public void onDeviceScan(BluetoothDevice device) {
        }

        public void onDeviceChange(BluetoothDevice device) {
            update();
        }

        public void onConnectChange(int oldState, int newState) {
            update();
        }
    };

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        WearableManager.getInstance().registerWearableListener(mListener);
        // Fills the row immediately instead of waiting for the first change event.
        update();
    }

    private void update() {
        WearableManager wm = WearableManager.getInstance();
        if (wm.getRemoteDevice() == null) {
            setTitle(R.string.no_device);
            setSummary(null);
            return;
        }
        setTitle(getCurrentName());
        // isAvailable is checked first, so connected wins over connecting if both are true.
        setSummary(wm.isAvailable() ? R.string.connected
                : wm.isConnecting() ? R.string.connecting : R.string.disconnected);
    }

    /** The name saved for the watch, else the one Bluetooth gives, else its address. */
    public String getCurrentName() {
        BluetoothDevice device = WearableManager.getInstance().getRemoteDevice();
        if (device == null) {
            return null;
        }
        // Names are keyed by device address, so each watch keeps its own saved name.
        String name = prefs().getString(device.getAddress(), device.getName());
        return name != null ? name : device.getAddress();
    }

    public void setDeviceName(String name) {
        // Changes only the title shown in the row; saveDeviceName is what stores the name.
        setTitle(name);
    }

    public void saveDeviceName(String name) {
        // Does nothing when no remote device is set, since there is no address to key the name
        // under.
        BluetoothDevice device = WearableManager.getInstance().getRemoteDevice();
        if (device != null) {
            prefs().edit().putString(device.getAddress(), name).commit();
        }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void releaseListeners() {
        WearableManager.getInstance().unregisterWearableListener(mListener);
    }
}
