package com.jalrarel.main;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

import com.jalrarel.kctets.btnotification.R;
import com.mediatek.pxpfmp.LocalBluetoothLEManager;
import com.mediatek.pxpfmp.PxpFmStatusChangeListener;
import com.mediatek.pxpfmp.PxpFmStatusRegister;

/**
 * The proximity alert switch. Its state is saved under its key; the values no screen sets are
 * ProximityConfig's defaults.
 */
public class PxpAlertSwitchPreference extends SwitchPreference {
    private static final int RANGE_ALERT_IN_OUT = 1;
    private static final int RANGE_ALERT_THRESHOLD = 65;
    private static final int RANGE_LEVEL = 2;
    private static final int RSSI_INTERVAL_MS = 1500;

    private final PxpFmStatusChangeListener mListener = new PxpFmStatusChangeListener() {
        public void onStatusChange() {
            showStatus();
        }
    };

    public PxpAlertSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        PxpFmStatusRegister.getInstance().registerPxpListener(mListener);
    }

    @Override
    protected void onClick() {
        super.onClick();
        updatePreference();
        if (!isChecked()) {
            LocalBluetoothLEManager.getInstance(getContext()).notifyPxpAlertChanged(0);
        }
    }

    /** Shows the saved state and the alert status, and hands the state to the proximity service. */
    public void updatePreference() {
        LocalBluetoothLEManager.getInstance(getContext()).updatePxpParams(isChecked(), true,
                RANGE_ALERT_IN_OUT, RANGE_ALERT_THRESHOLD, true, RANGE_LEVEL, RSSI_INTERVAL_MS);
        showStatus();
    }

    private void showStatus() {
        boolean alert = isChecked() && PxpFmStatusRegister.getInstance().getPxpAlertStatus() != 0;
        setSummary(alert ? R.string.pxp_out_of_range : isChecked() ? R.string.pxp_on : R.string.pxp_off);
    }
}
