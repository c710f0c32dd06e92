package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Process-wide entry point for the proximity and Find Me features. On API level 18
 * (JELLY_BEAN_MR2) and later, the constructor fetches the FmpGattServer, ProximityProfileService
 * and FmpGattClient singletons. Each public method null-checks one of them and forwards the call,
 * so below API 18 every forwarding method does nothing. findTargetDevice also records the Find Me
 * state in PxpFmStatusRegister, which notifies the registered listeners.
 */
public class LocalBluetoothLEManager {
    private static final String TAG = "[refactorPxp][LocalBluetoothLEManager]";

    private static LocalBluetoothLEManager instance = null;
    private Context mContext;

    private ProximityProfileService proximityService = null;
    private FmpGattClient gattClient = null;
    private FmpGattServer gattServer = null;

    private LocalBluetoothLEManager(Context context) {
        mContext = context;

        // Below API 18 the three references stay null, which turns the forwarding methods below
        // into no-ops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.d(TAG, "[construnctor] BT is on, call to init FWK");

            initFwk(context);
        }

    }

    /**
     * Being synchronized, concurrent first calls create only one instance. A null context returns
     * null without creating anything, so callers must check the result; a later non-null context
     * is ignored once an instance exists.
     */
    public synchronized static LocalBluetoothLEManager getInstance(
            Context context) {
        if (context == null) {
            Log.d(TAG, "constructor, context is null!!");
            return null;
        }
        if (instance == null) {
            instance = new LocalBluetoothLEManager(context);
        }

        return instance;
    }

    /**
     * The GATT server is obtained first, then the proximity service, which registers its client
     * profile when it is built, then the client.
     */
    private void initFwk(Context context) {
        Log.d(TAG, "[initFwk] mIsFwkInited is false, do init action");

        gattServer = FmpGattServer.getInstance(context);
        proximityService = ProximityProfileService.getDefault(context);
        gattClient = FmpGattClient.getInstance();

    }

    /**
     * Sends the given alert level to the target device and updates the Find Me status.
     */
    public void findTargetDevice(int alertType) {
        // Alert type 1 or 2 marks Find Me as in use; anything else, including 0, marks it normal.
        // For example, findTargetDevice(2) sets FIND_ME_STATUS_USING and findTargetDevice(0) sets
        // FIND_ME_STATUS_NORMAL. The Find Me listeners are notified on every call, even when the
        // status is unchanged.
        if (gattClient != null) {
            gattClient.findTarget(alertType);

            if ((alertType != 2)
                    && (alertType != 1)) {
                PxpFmStatusRegister.getInstance().setFindMeStatus(PxpFmStatusRegister.FIND_ME_STATUS_NORMAL);
            } else {
                PxpFmStatusRegister.getInstance().setFindMeStatus(PxpFmStatusRegister.FIND_ME_STATUS_USING);
            }
        }
    }

    public void notifyPxpAlertChanged(final int currentAlertLevel) {
        if (proximityService != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Any level is passed straight through; that method does nothing when the level equals
            // the current alert status.
            proximityService.rangeAlertNotifyUxAndInformRemote(currentAlertLevel);
        }
    }

    /**
     * The gattServer field only tells whether initialisation ran; the call goes through
     * getInstance, which returns the same singleton.
     */
    public void onBluetoothStatusChange(boolean state) {
        if (state) {
            if (gattServer != null) {
                FmpGattServer.getInstance(mContext).openGattServer();
            }

        } else {
            if (gattServer != null) {
                FmpGattServer.getInstance(mContext).closeGattServer();
            }
        }
    }

    public void setCustomerPxpEventProcessor(PxpEventProcessor processor) {
        if (proximityService != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            proximityService.setCustomerPxpEventProcessor(processor);
        }
    }

    public final void stopRemotePxpAlert(final BluetoothDevice remoteDevice) {
        if (proximityService != null) {
            // It writes alert level 0 to the remote device through FmpGattClient.
            proximityService.stopRemoteAlert();
        }
    }

    /**
     * The seven values are stored together under the proximity service's lock: rangeLevel becomes
     * the path-loss margin around the threshold, and rssiInterval the RSSI read interval in ms.
     * Changing the effective link-loss setting can queue a remote write.
     */
    public void updatePxpParams(final boolean alertEnable,
            final boolean rangeAlertEnable,
            final int rangeAlertInOut,
            final int rangeAlertThreshold,
            final boolean disconnectAlertEnable,
            final int rangeLevel,
            final int rssiInterval
            ) {
        Log.d(TAG, "updatePxpParams + alertEnable = " + alertEnable);

        if (proximityService != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            proximityService.setPxpParameters(alertEnable, rangeAlertEnable,
                    rangeAlertInOut, rangeAlertThreshold, disconnectAlertEnable,
                    rangeLevel, rssiInterval);
        }
    }

}
