/*
 * A plain stand-in for the watch itself, not part of any SDK: it accepts a connection, has a
 * name, a version and device info, keeps what it is sent in order for a caller to read, lets a
 * caller hand it a message as the watch's own, and keeps a table of installed watch apps.
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.mediatek.pxpfmp.BleGattUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInWatch {
    public static final String ADDRESS = "00:11:22:33:44:55";

    private String name = "Stand-in Watch";
    private final DeviceInfo info = new DeviceInfo("Stand-in", "SW-1", "W320", 240, 240, 64 * 1024,
            false, false, true);
    private final List<String> received = new ArrayList<String>();
    private final List<String> apps = new ArrayList<String>();

    private List<BluetoothGattService> services;

    /**
     * The watch's GATT services: Immediate Alert and Link Loss with an alert level each, and
     * Tx Power with its level (4 dBm). The same objects every time, so a caller sees what was
     * written.
     */
    public synchronized List<BluetoothGattService> gattServices() {
        if (services == null) {
            services = Arrays.asList(gattService(BleGattUuid.Service.IMMEDIATE_ALERT, BleGattUuid.Char.ALERT_LEVEL, 0),
                    gattService(BleGattUuid.Service.LINK_LOST, BleGattUuid.Char.ALERT_LEVEL, 0),
                    gattService(BleGattUuid.Service.TX_POWER, BleGattUuid.Char.TX_POWER_LEVEL, 4));
        }
        return services;
    }

    private static BluetoothGattService gattService(java.util.UUID service, java.util.UUID ch, int value) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(ch,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
        s.addCharacteristic(c);
        return s;
    }

    boolean accept(String address) {
        return address != null;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return 320;
    }

    DeviceInfo getDeviceInfo() {
        return info;
    }

    synchronized void receive(String header, byte[] data) {
        received.add(header + new String(data, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /** Every message the watch was sent, header and payload as one string, in order. */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    public synchronized void clear() {
        received.clear();
    }

    /** The watch sends this message to the phone. */
    public void send(String message) {
        WearableManager.getInstance().receive(message.getBytes());
    }

    /** Installs an app: 0, or -1 when the file is empty or bigger than the watch's memory. */
    synchronized int install(String app, byte[] data) {
        if (data.length == 0 || data.length > info.getMaxMemory()) {
            return -1;
        }
        if (!apps.contains(app)) {
            apps.add(app);
        }
        return 0;
    }

    synchronized boolean uninstall(String app) {
        return apps.remove(app);
    }

    public synchronized List<String> apps() {
        return new ArrayList<String>(apps);
    }

    synchronized void uninstallAll() {
        apps.clear();
    }
}
