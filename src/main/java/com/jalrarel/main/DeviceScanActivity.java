/*
 * Registers a WearableListener and starts a scan when created. Each onDeviceScan report is handled
 * on the UI thread: a device not yet listed is added to mDevices, and its name, or its address if
 * it has no name, is added to the adapter at the same position. Tapping a row stops the scan,
 * makes that device the remote device, connects, and closes the screen. onDestroy stops scanning
 * and unregisters the listener.
 */
package com.jalrarel.main;

import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mediatek.wearable.WearableListener;
import com.mediatek.wearable.WearableManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the watches that Bluetooth discovery finds; picking one connects to it.
 */
public class DeviceScanActivity extends ListActivity {
    /**
     * Runs parallel to the adapter rows: index i here is row i in the list.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> mAdapter;

    private final WearableListener mListener = new WearableListener() {
        public void onModeSwitch(int mode) {
        }

        public void onDeviceScan(final BluetoothDevice device) {
            // The list and adapter are changed only on the UI thread, whichever thread the scan
            // report arrives on.
            runOnUiThread(new Runnable() {
                public void run() {
                    // BluetoothDevice equality compares addresses, so repeated reports of one
                    // watch add only one row.
                    if (device != null && !mDevices.contains(device)) {
                        mDevices.add(device);
                        mAdapter.add(device.getName() != null ? device.getName() : device.getAddress());
                    }
                }
            });
        }

        public void onDeviceChange(BluetoothDevice device) {
        }

        public void onConnectChange(int oldState, int newState) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(mAdapter);
        WearableManager.getInstance().registerWearableListener(mListener);
        WearableManager.getInstance().scanDevice(true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        WearableManager.getInstance().scanDevice(false);
        // The device is set before connect() so the connection goes to the chosen watch.
        WearableManager.getInstance().setRemoteDevice(mDevices.get(position));
        WearableManager.getInstance().connect();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Also stops a scan that is still running when the user leaves without picking a device.
        WearableManager.getInstance().scanDevice(false);
        WearableManager.getInstance().unregisterWearableListener(mListener);
        super.onDestroy();
    }
}
