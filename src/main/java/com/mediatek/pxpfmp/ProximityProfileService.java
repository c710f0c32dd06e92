/*
 * Monitors the link to a remote proximity reporter and raises range alerts. The constructor starts
 * a ProximityThread and registers a ProximityGattCallback with WearableClientProfileManager, with
 * RSSI reporting on and the TX power and alert level characteristics of interest. It then installs
 * a ProximityEventProcessor, which a caller may replace. Data flows like this: a TX power read
 * result is stored in onTxPowerReadResult, which queues an RSSI read. Each RSSI sample given to
 * processSetRssi passes the jump filter in updateRssi, is turned into path loss (txPower - rssi),
 * and is mapped to a status by checkRangeAlert. rangeAlertNotifyUxAndInformRemote broadcasts that
 * status and writes the matching alert level through FmpGattClient. params is both the settings
 * holder and the lock shared by callers and the handler thread.
 */
package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mediatek.wearableProfiles.GattRequestManager;
import com.mediatek.wearableProfiles.WearableClientProfileManager;

import java.util.TreeSet;
import java.util.UUID;

/**
 * PXP proximity profile service. This service monitors the link lost setting, rssi and range alert
 * and broadcasts alert status changes.
 */
public class ProximityProfileService {

    /** Constant variables */
    private static final String TAG = "[BLE][PXP]ProximityProfileService";

    private static final boolean ENABLE_ALERT_SOUND = true;
    private static final boolean ENABLE_ALERT_VIBRATION = true;
    private static final boolean ENABLE_PXP = true;
 
    /**
     * Of these values, checkRangeAlert only yields STATE_IDLE, RANGE_ALERT_LOW or
     * RANGE_ALERT_HIGH. The notify step sends remote level 0 for IDLE and level 2 for any status
     * other than IDLE and RANGE_STATE_1.
     */
    private static final int STATE_IDLE = 0;
    private static final int RANGE_STATE_1 = 1;
    private static final int RANGE_ALERT_LOW = 2;
    private static final int RANGE_ALERT_HIGH = 3;
 
    private static final int STATE_4 = 4;
    private static final int STATE_5 = 5;
    private static final int STATE_6 = 6;
    private static final int STATE_7 = 7;
    private static final int STATE_8 = 8;
    private static final int STATE_9 = 9;
    private static final int STATE_10 = 10;

    private static final int DELAY_1000_MS = 1000;
    private static final int DELAY_1500_MS = 1500;

    /**
     * At most one of these is kept queued; when it runs, processSetLinkLost reads the latest
     * params, so merging requests loses nothing.
     */
    private static final int MSG_SET_LINK_LOST = 2;
 

    /** Singleton instance */
    private static ProximityProfileService instance = null;

    /** Member variables */
    private ProximityGattCallback wearableProfile = null;
    int connectionState = 0;
    /**
     * Goes into every status broadcast and is null until assigned.
     */
    String address = null;
    /**
     * The last status broadcast. It starts idle, so an idle status arriving before any alert is
     * neither broadcast nor written.
     */
    private int alertStatus = STATE_IDLE;
    private Context mContext = null;

    private Thread handlerThread = null;
    Handler handler = null;
    BluetoothGatt gatt = null;
    BluetoothGattCharacteristic linkLostChar = null;
    BluetoothGattCharacteristic txPowerChar = null;
    /**
     * setPxpParameters queues a link-loss write only while this is true.
     */
    boolean gattReady = false;
    ProximityConfig params = new ProximityConfig(this);
    /**
     * txPower stays 0 until a successful read, so path loss before then equals -rssi.
     */
    private int txPower = 0;
    /**
     * rssi is the last accepted sample, and 0 means none has been accepted yet; lastRssi is the
     * last raw non-zero sample that the jump test compares against.
     */
    private int rssi = 0;
    private int lastRssi = 0;
    boolean txPowerRead = false;
    PxpEventProcessor eventProcessor = null;
    
    public static final String INTENT_EXTRA_STATE = "state";
    public static final String INTENT_EXTRA_ADDRESS = "address";

    private ProximityProfileService(Context context) {
        mContext = context;
        startHandlerThread();
        wearableProfile = new ProximityGattCallback(this);
        TreeSet<UUID> uuids = new TreeSet<UUID>();
        uuids.add(BleGattUuid.Char.TX_POWER_LEVEL);
        uuids.add(BleGattUuid.Char.ALERT_LEVEL);
        wearableProfile.addUuids(uuids);
        wearableProfile.enableRssi(true);
        WearableClientProfileManager.getWearableClientProfileManager().registerWearableClientProfile(wearableProfile, null);
        // This default processor is replaced by setCustomerPxpEventProcessor and cannot be
        // restored afterwards.
        eventProcessor = new ProximityEventProcessor(this);
    }

    /**
     * Returns true only when a changed sample is accepted. A 0 sample is ignored. The first
     * non-zero sample is taken without a test and returns false. Later samples pass when |lastRssi
     * - new| / |lastRssi| <= 0.25: from -60, -70 gives 10/60 = 0.17 and is accepted (true), while
     * -80 gives 20/60 = 0.33 and is rejected. A rejected sample still becomes lastRssi, so a
     * following -82 (2/80 = 0.03) is accepted. lastRssi only ever holds non-zero values, so the
     * division never has a zero divisor.
     */
    private boolean updateRssi(int newRssi) {
        Log.d(TAG, "setRssiValue: " + lastRssi + " to " + newRssi + ", currrent Rssi = " + rssi);
        boolean result = false;

        if (newRssi != 0) {
            if (rssi == 0) {
                rssi = newRssi;
                lastRssi = rssi;
            } else if (rssi != newRssi) {                
                int lastRssiAbs = Math.abs(lastRssi);
                int diff = Math.abs(lastRssi - newRssi);
                Log.v(TAG, "diff rate:" + (double) diff / lastRssiAbs);
                if ((double) diff / lastRssiAbs <= 0.25) {
                    rssi = newRssi;
                    lastRssi = rssi;
                    result = true;
                } else {
                    lastRssi = newRssi;
                }
            } 
        }

        return result;
    }

    /**
     * The distance is path loss in dB, and pathLossRangeLevel widens the threshold. In mode 0 the
     * status is RANGE_ALERT_LOW when distance <= threshold - level; in mode 1 it is
     * RANGE_ALERT_HIGH when distance >= threshold + level. Every other distance or mode gives
     * STATE_IDLE. Example in mode 1 with threshold 70, level 5 and txPower 4: rssi -72 gives 76 >=
     * 75, so HIGH; rssi -70 gives 74, so IDLE.
     */
    private void checkRangeAlert(int distance) {
        int state = STATE_IDLE;

        Log.d(TAG, "checkRangeAlert: distance:" +
                distance + ", threshold:" + params.rangeAlertThreshold + ", current AlertStatus:" + alertStatus);

        switch (params.rangeAlertInOut) {
        case 0:
            if (distance <= (params.rangeAlertThreshold - params.pathLossRangeLevel)) {
                state = RANGE_ALERT_LOW;
            } else if (distance > (params.rangeAlertThreshold + params.pathLossRangeLevel)) {
            }
            break;
        case 1:
            if (distance >= (params.rangeAlertThreshold + params.pathLossRangeLevel)) {
                state = RANGE_ALERT_HIGH;
            } else if (distance < (params.rangeAlertThreshold - params.pathLossRangeLevel)) {
            }
            break;
        default:
            break;
        }
        
        // Called on every check; the callee drops repeats of the current status.
        rangeAlertNotifyUxAndInformRemote(state);
    }

    private void findTarget(int alertType) {
        FmpGattClient.getInstance().findTarget(alertType);
    }

    final void broadcastStatusChange(int status) {
        Log.d(TAG, "broadcastStatusChange: " + status);
        Intent intent = new Intent("com.mediatek.pxpfmp.action.UPDATE_PXP_STATE");
        intent.putExtra(INTENT_EXTRA_ADDRESS, address);
        intent.putExtra(INTENT_EXTRA_STATE, status);
        // Receivers get the new status and the device address as the "state" and "address" extras
        // of this action.
        mContext.sendBroadcast(intent);
    }

    private void startHandlerThread() {
        this.handlerThread = new ProximityThread(this);
        this.handlerThread.start();
    }

    /**
     * The link-loss level is written first in every case. TX power is read only when the remote
     * device exposes both the Immediate Alert and the TX Power services.
     */
    final void processInitLinkLostAndTxPower() {
        processSetLinkLost();
        if (gatt != null && gatt.getService(BleGattUuid.Service.IMMEDIATE_ALERT) != null &&
                gatt.getService(BleGattUuid.Service.TX_POWER) != null) {
            Log.v(TAG, "processInitLinkLostAndTxPower: Tx Powersupported, read Tx Power");
            readTxPower();
        } else {
            Log.d(TAG, "processInitLinkLostAndTxPower: Tx Power or IAS not supported");
        }
    }

    /**
     * The level is 2 only when alerts and disconnect alerts are both enabled, otherwise 0. It is
     * computed under the params lock, and the GATT write is issued after the lock is released.
     */
    final void processSetLinkLost() {
        int linkLost = 0;

        synchronized (params) {
            if (params.alertEnabled && params.disconnectAlertEnabled) {
                linkLost = 2;
            }
        }

        writeLinkLost(linkLost);
        Log.v(TAG, "processSetLinkLost: set link lost: " + linkLost);
    }

    private void readTxPower() {
        if (gatt != null && txPowerChar != null) {
            GattRequestManager.getInstance().readCharacteristic(gatt, txPowerChar);
        } else {
            Log.d(TAG, "cannot read Tx power, mGatt = " + gatt + ", mTxPowerChar = " + txPowerChar);
        }
    }

    final void readRssi() {
        Log.d(TAG, "processReadRssi");
        if (gatt != null) {
            // The result comes back asynchronously through the GATT callback, not from this call.
            gatt.readRemoteRssi();
        }
    }

    /**
     * On success the processor sees the value before it is stored, then MSG_READ_RSSI is queued. A
     * failed read leaves txPower and txPowerRead unchanged.
     */
    final void onTxPowerReadResult(int status, int value) {
        // On failure, txPower keeps its old value and txPowerRead stays false; no retry is issued
        // here.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "mProximityClientCallback:onTxPowerRead fail, read again");
        } else {
            if (eventProcessor != null) {
                eventProcessor.onTxPowerRead(value);
            }
            txPower = value;
            txPowerRead = true;
            // Posts to handler, which must already exist; the RSSI read then runs on the handler
            // thread.
            handler.sendMessage(Message.obtain(handler, ProximityHandler.MSG_READ_RSSI));
        }
    }

    /**
     * The first context is kept; later calls return the same instance.
     */
    public static final ProximityProfileService getDefault(Context context) {
        if (instance == null) {
            instance = new ProximityProfileService(context);
        }

        return instance;
    }

    /**
     * Only the low 8 bits of the value are sent, and nothing is written while the GATT connection
     * or the characteristic is null.
     */
    private void writeLinkLost(int value) {
        if (gatt != null && linkLostChar != null) {
            byte[] valueByte = {(byte) value};
            linkLostChar.setValue(valueByte);
            GattRequestManager.getInstance().writeCharacteristic(gatt, linkLostChar);
        }
    }

    /**
     * The range is checked only when updateRssi accepted a changed sample and both alert switches
     * are on. It runs with params locked, so the broadcast and the remote write in the notify step
     * also happen under that lock.
     */
    final void processSetRssi(int newRssi) {
        if (updateRssi(newRssi)) {
            synchronized (params) {
                Log.d(TAG, "processSetRssiAndCheckRangeAlert: alertEnabler:" + params.alertEnabled +
                    ", rangeAlertEnabler:" + params.rangeAlertEnabled +
                    ", rangeAlertInOut:" + params.rangeAlertInOut +
                    ", rangeAlertThreshold:" + params.rangeAlertThreshold);
                if (params.alertEnabled && params.rangeAlertEnabled) {
                    checkRangeAlert(txPower - rssi);
                }
            }
        }
    }

    /**
     * Does nothing when the status equals alertStatus. The remote alert level characteristic is
     * read only for logging, and the result does not change what is sent. Example: IDLE to
     * RANGE_ALERT_HIGH broadcasts 3 and sends findTarget(2); back to IDLE broadcasts 0 and sends
     * findTarget(0); RANGE_STATE_1 is broadcast but sends nothing.
     */
    public void rangeAlertNotifyUxAndInformRemote(int status) {
        if (alertStatus != status) {
            alertStatus = status;
            broadcastStatusChange(status);
            BluetoothGattService immediateAlertService = null;
            if (gatt != null) {
                immediateAlertService = gatt.getService(BleGattUuid.Service.IMMEDIATE_ALERT);
            }
            if (null != immediateAlertService) {
                BluetoothGattCharacteristic alertLevelChar = immediateAlertService.getCharacteristic(BleGattUuid.Char.ALERT_LEVEL);
                if (null != alertLevelChar) {
                    byte[] fmpStatus = alertLevelChar.getValue();
                    if ((null != fmpStatus) && (0x00 != fmpStatus[0])) {
                        //do nothing, because FMP is find me process
                        Log.v(TAG, "rangeAlertNotifyUxAndInformRemote: FMP is processing");
                    } else {
                        Log.v(TAG, "rangeAlertNotifyUxAndInformRemote: FMP is not processing");
                    }
                } else {
                    Log.w(TAG, "rangeAlertNotifyUxAndInformRemote:alert level Char not available");
                }
            } else {
                Log.w(TAG, "rangeAlertNotifyUxAndInformRemote:IAS not available");
            }
            if (status == STATE_IDLE) {
                findTarget(0);
            } else if (status != RANGE_STATE_1){
                findTarget(2);
            }
        }
    }
    
    public void setCustomerPxpEventProcessor(final PxpEventProcessor processor) {
        // A null processor is ignored, so the current processor stays in place.
        if (processor != null) {
            Log.d(TAG, "setCustomerPxpEventProcessor");
            eventProcessor = processor;
        }
    }

    public void setPxpParameters(boolean alertEnable, boolean rangeAlertEnable, int rangeAlertInOut, 
            int rangeAlertThreshold, boolean disconnectAlertEnable, int rangeLevel, int rssiInterval) {
        Log.d(TAG, "setPxpParameters, " + alertEnable + ", " + rangeAlertEnable + ", " +
            rangeAlertInOut + ", " + rangeAlertThreshold + ", " + disconnectAlertEnable);

        // All settings change inside one lock, so readers never see a half-updated set. A write is
        // queued only when the effective link-loss flag flips while GATT is ready: turning
        // disconnect alerts on while alerts are on flips it from false to true; changing the
        // threshold alone queues nothing.
        synchronized (params) {
            boolean oldlinkLost = params.alertEnabled && params.disconnectAlertEnabled;
            boolean newLinkLost = alertEnable && disconnectAlertEnable;
            params.alertEnabled = alertEnable;
            params.rangeAlertEnabled = rangeAlertEnable;
            params.rangeAlertInOut = rangeAlertInOut;
            params.rangeAlertThreshold = rangeAlertThreshold;
            params.disconnectAlertEnabled = disconnectAlertEnable;
            params.pathLossRangeLevel = rangeLevel;
            params.rssiReadIntervalMs = rssiInterval;

            if (oldlinkLost != newLinkLost && gattReady) {
                if (!handler.hasMessages(MSG_SET_LINK_LOST)) {
                    handler.obtainMessage(MSG_SET_LINK_LOST).sendToTarget();
                }
            }
        }
    }
    
    public void stopRemoteAlert() {
        // Sends level 0 to the remote device but leaves alertStatus as it was, so a later notify
        // with that same status is still suppressed.
        findTarget(0);
    }
}
