package com.mediatek.pxpfmp;

/**
 * Told by PxpFmStatusRegister when the PXP alert status or the Find Me status is set.
 */
public interface PxpFmStatusChangeListener {
    void onStatusChange();
}
