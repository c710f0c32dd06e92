/*
 * Hosts the local GATT server side: a process-wide instance that owns a DefaultAlerter, a
 * BluetoothManager and a GattServerThread started in the constructor. Callers open and close the
 * server by posting MSG_OPEN or MSG_CLOSE to mHandler, so that work runs on the handler's thread;
 * while mHandler is null both requests are dropped. buildGattServices describes one primary
 * Immediate Alert service with a write-only Alert Level characteristic. initGattServerServices
 * adds it to gattServer when gattServer is set. FmpGattServerCallback receives the server events
 * through gattServerCallback and reaches this instance's fields.
 */
package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * GATT server of FMP, hosting the immediate alert service
 */
public class FmpGattServer {

    /*************** Constants ***************/
    private static final String TAG = "FmpGattServer";
    private static final boolean ENABLE_ALERT_SOUND = true;
    private static final boolean ENABLE_ALERT_VIBRATION = true;

    /**
     * These are the what codes of messages sent to mHandler; removeMessages and hasMessages match
     * on this value alone.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_OPEN = 0;
    private static final int MSG_CLOSE = 1;
    private static final int MSG_STOP_TIMER = 3;
    private static final int DELAY_MS = 3000;

    /**
     * Created by the first getInstance call and kept for the process; the context of any later
     * call is ignored.
     */
    private static FmpGattServer instance = null;
    private Thread serverThread;

    /**
     * Until it is assigned, initGattServerServices silently adds nothing.
     */
    BluetoothGattServer gattServer;
    Context mContext;
    /**
     * The queue that open and close requests go through; when it is null, openGattServer only logs
     * and closeGattServer only clears the service flag.
     */
    Handler mHandler;
    BluetoothManager bluetoothManager;
    DefaultAlerter alerter;

    /**
     * mContext must be set before makeAlerter and getSystemService use it. The thread is started
     * last, so every field assigned here is visible to it, since Thread.start orders earlier
     * writes before the new thread runs.
     */
    private FmpGattServer(Context context) {
        mContext = context;
        alerter = makeAlerter();
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        startServerThread();
    }

    /********************************************
     * GATT Server Thread Related
     ********************************************/
    private void startServerThread() {
        serverThread = new GattServerThread(this);
        serverThread.start();
    }

    /**
     * A null service or a null server is skipped. The addService result is only logged, so a
     * service that failed to add is not retried.
     */
    final void initGattServerServices() {

        Log.i(TAG, "enter initGattServerServices()");
        List<BluetoothGattService> serviceList = buildGattServices();

        for (BluetoothGattService service : serviceList) {
            if (service != null) {
                if (gattServer != null) {
                    boolean added = gattServer.addService(service);
                    Log.i(TAG, "initGattServerServices::begin add service=" + service.getUuid() + " = " + added);
                }
            }
        }
    }

    private List<BluetoothGattService> buildGattServices() {
        List<BluetoothGattService> serviceList = new ArrayList<BluetoothGattService>();

        // Alert service
        BluetoothGattService immediateService = new BluetoothGattService(
                BleGattUuid.Service.IMMEDIATE_ALERT,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Add alert level character for immediate alert service
        BluetoothGattCharacteristic alertLevelChar = new BluetoothGattCharacteristic(
                BleGattUuid.Char.ALERT_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Stores one unsigned byte, 0, at offset 0, so the characteristic holds "no alert" until a
        // peer writes.
        alertLevelChar.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        immediateService.addCharacteristic(alertLevelChar);
        serviceList.add(immediateService);

        return serviceList;
    }

    /**
     * Make a alerter, only support ring&vibration
     */
    private DefaultAlerter makeAlerter() {
        Log.d(TAG, "makeAlerter: alerterType");

        return new DefaultAlerter(mContext);

    }

    public static FmpGattServer getInstance(Context context) {

        if (instance == null) {
            instance = new FmpGattServer(context);
        }

        return instance;
    }

    public void closeGattServer() {
        Log.d(TAG, "closeGattServer start");

        // The flag is cleared before the close message is posted, so readers see the service as
        // gone at once, even though the close itself runs later on the handler's thread.
        FmServiceStatusChangeReceiver.setServiceStatus(false);

        if (mHandler != null) {
            Message msg;

            // Drops any queued open, close or stop-timer request, so that only this close is
            // handled; an open followed quickly by a close ends with just the close running.
            if (mHandler.hasMessages(MSG_CLOSE)) {
                mHandler.removeMessages(MSG_CLOSE);
            }
            if (mHandler.hasMessages(MSG_OPEN)) {
                mHandler.removeMessages(MSG_OPEN);
            }
            if (mHandler.hasMessages(MSG_STOP_TIMER)) {
                mHandler.removeMessages(MSG_STOP_TIMER);
            }

            msg = mHandler.obtainMessage(MSG_CLOSE);
            msg.sendToTarget();
        }
    }

    public boolean openGattServer() {
        Log.d(TAG, "openGattServer start");

        if (mHandler != null) {
            Message msg;

            // Clears queued open and close requests but leaves a pending MSG_STOP_TIMER in place.
            if (mHandler.hasMessages(MSG_CLOSE)) {
                mHandler.removeMessages(MSG_CLOSE);
            }
            if (mHandler.hasMessages(MSG_OPEN)) {
                mHandler.removeMessages(MSG_OPEN);
            }

            msg = mHandler.obtainMessage(MSG_OPEN);
            msg.sendToTarget();
        } else {
            Log.e(TAG, "openGattServer error, mHandler == null");
        }

        // Returns true even when the request was dropped because mHandler was null.
        return true;
    }

    /**
     * Created when the instance is built and bound to it, so server events can reach the alerter
     * and the other fields above.
     */
    final BluetoothGattServerCallback gattServerCallback = new FmpGattServerCallback(this);
}
