/*
 * Stand-in for the vendor wearable SDK's link to the watch. It keeps the connection state and
 * tells every WearableListener and registered Controller about it, carries what controllers send
 * to the watch (here the StandInWatch), routes what the watch sends to the controllers whose
 * receiver tags hold the message's second space-separated token, and finds watches by Bluetooth
 * discovery.
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WearableManager {
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTED = 5;

    private static WearableManager instance;
    private final List<WearableListener> listeners = new CopyOnWriteArrayList<WearableListener>();
    private final List<Controller> controllers = new CopyOnWriteArrayList<Controller>();
    private final StandInWatch watch = new StandInWatch();
    private Context context;
    private BluetoothDevice remoteDevice;
    private int state = STATE_DISCONNECTED;
    private int remoteVersion = 0;
    private BroadcastReceiver scanReceiver;

    public static synchronized WearableManager getInstance() {
        if (instance == null) {
            instance = new WearableManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /** The watch in range: the stand-in for the device itself. */
    public StandInWatch getWatch() {
        return watch;
    }

    public BluetoothDevice getRemoteDevice() {
        return remoteDevice;
    }

    public void setRemoteDevice(BluetoothDevice device) {
        if (device == null || !device.equals(remoteDevice)) {
            remoteVersion = 0;
        }
        remoteDevice = device;
        for (WearableListener l : listeners) {
            l.onDeviceChange(device);
        }
    }

    public boolean isAvailable() {
        return state == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return state == STATE_CONNECTING;
    }

    public int getConnectState() {
        return state;
    }

    public int getWorkingMode() {
        return 0;
    }

    /** The version the chosen watch gave when last connected, 0 before. */
    public int getRemoteDeviceVersion() {
        return remoteVersion;
    }

    public void connect() {
        if (remoteDevice == null || state == STATE_CONNECTED || state == STATE_CONNECTING) {
            return;
        }
        setState(STATE_CONNECTING);
        if (watch.accept(remoteDevice.getAddress())) {
            remoteVersion = watch.getVersion();
            setState(STATE_CONNECTED);
        } else {
            setState(STATE_DISCONNECTED);
        }
    }

    public void disconnect() {
        if (state != STATE_DISCONNECTED) {
            setState(STATE_DISCONNECTED);
        }
    }

    private void setState(int newState) {
        int oldState = state;
        state = newState;
        for (WearableListener l : listeners) {
            l.onConnectChange(oldState, newState);
        }
        for (Controller c : controllers) {
            c.onConnectionStateChange(newState);
        }
    }

    public void registerWearableListener(WearableListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterWearableListener(WearableListener listener) {
        listeners.remove(listener);
    }

    public void addController(Controller controller) {
        if (!controllers.contains(controller)) {
            controllers.add(controller);
            controller.init();
        }
    }

    public void removeController(Controller controller) {
        controllers.remove(controller);
    }

    void transmit(String header, byte[] data) {
        if (!isAvailable()) {
            throw new IllegalStateException("watch not connected");
        }
        watch.receive(header, data);
    }

    /** A message from the watch, handed to the controllers whose tags hold its second token. */
    void receive(byte[] message) {
        String[] tokens = new String(message).split(" ");
        for (Controller c : controllers) {
            if (tokens.length > 1 && c.getReceiverTags().contains(tokens[1])) {
                c.onReceive(message);
            }
        }
    }

    public void modifyDeviceName(String name, DeviceNameListener listener) {
        if (isAvailable()) {
            watch.setName(name);
            listener.notifyDeviceName(watch.getName());
        }
    }

    public void getDeviceInfo(DeviceInfoListener listener) {
        listener.notifyDeviceInfo(isAvailable() ? watch.getDeviceInfo() : null);
    }

    /** Starts or stops Bluetooth discovery; each watch found goes to onDeviceScan. */
    public void scanDevice(boolean start) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (start && scanReceiver == null) {
            scanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    for (WearableListener l : listeners) {
                        l.onDeviceScan(device);
                    }
                }
            };
            context.registerReceiver(scanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            adapter.startDiscovery();
        } else if (!start && scanReceiver != null) {
            adapter.cancelDiscovery();
            context.unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
    }
}
