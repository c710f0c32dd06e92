/*
 * A settings row whose title follows the Find Me status in PxpFmStatusRegister: it offers stop
 * while the status is FIND_ME_STATUS_USING, and find me otherwise. A tap sends alert level 0 while
 * finding and 2 otherwise. The title itself changes only when the register reports the new status
 * through the listener.
 */
package com.jalrarel.main;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.jalrarel.kctets.btnotification.R;
import com.mediatek.pxpfmp.LocalBluetoothLEManager;
import com.mediatek.pxpfmp.PxpFmStatusChangeListener;
import com.mediatek.pxpfmp.PxpFmStatusRegister;

/**
 * The find me row: a tap makes the watch ring (alert level 2), the next tap stops it.
 */
public class FindMePreference extends Preference {
    private final PxpFmStatusChangeListener mListener = new PxpFmStatusChangeListener() {
        public void onStatusChange() {
            update();
        }
    };

    public FindMePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        PxpFmStatusRegister.getInstance().registerFmListener(mListener);
        update();
    }

    private boolean isFinding() {
        return PxpFmStatusRegister.getInstance().getFindMeStatus() == PxpFmStatusRegister.FIND_ME_STATUS_USING;
    }

    private void update() {
        setTitle(isFinding() ? R.string.find_me_stop : R.string.find_me);
    }

    @Override
    protected void onClick() {
        // Level 2 starts the ring and 0 stops it; e.g. a tap while the status is USING sends 0.
        LocalBluetoothLEManager.getInstance(getContext()).findTargetDevice(isFinding() ? 0 : 2);
    }

    /**
     * The owner calls this so the register stops notifying a row that is no longer shown.
     */
    public void releaseListeners() {
        PxpFmStatusRegister.getInstance().unregisterFmListener(mListener);
    }
}
