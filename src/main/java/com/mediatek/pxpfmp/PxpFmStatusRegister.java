package com.mediatek.pxpfmp;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds the PXP alert status and the Find Me status and notifies registered listeners
 * when either of them is set.
 */
public class PxpFmStatusRegister {
    /**
     * Find Me states; findMeStatus starts at 0, which is FIND_ME_STATUS_DISABLED, until something
     * sets it.
     */
    public static final int FIND_ME_STATUS_DISABLED = 0;
    public static final int FIND_ME_STATUS_NORMAL = 1;
    public static final int FIND_ME_STATUS_USING = 2;
    private static PxpFmStatusRegister instance = null;
    /**
     * Registering the same listener twice has no effect.
     */
    private ArrayList<PxpFmStatusChangeListener> pxpListeners = new ArrayList<PxpFmStatusChangeListener>();
    private ArrayList<PxpFmStatusChangeListener> fmListeners = new ArrayList<PxpFmStatusChangeListener>();
    /**
     * Starts at 0, and any int is accepted; no range is enforced.
     */
    private int pxpAlertStatus = 0;
    private int findMeStatus = 0;
 
    private PxpFmStatusRegister() {

    }

    private void notifyPxpListeners() {
        Iterator<PxpFmStatusChangeListener> iter = pxpListeners.iterator();
        
        while (iter.hasNext()) {
            PxpFmStatusChangeListener listener = iter.next();
            listener.onStatusChange();
        }
    }

    private void notifyFmListeners() {
        Iterator<PxpFmStatusChangeListener> iter = fmListeners.iterator();
        
        while (iter.hasNext()) {
            PxpFmStatusChangeListener listener = iter.next();
            listener.onStatusChange();
        }
    }
     
    /**
     * The first call creates the instance, and every later call returns it.
     */
    public static PxpFmStatusRegister getInstance() {        
        if (instance == null) {
            instance = new PxpFmStatusRegister();
        }
        return instance;
    }

    /**
     * Returns the current Find Me status, one of FIND_ME_STATUS_DISABLED,
     * FIND_ME_STATUS_NORMAL or FIND_ME_STATUS_USING.
     */
    public int getFindMeStatus() {
        return findMeStatus;
    }

    /**
     * Returns the current PXP alert status.
     */
    public int getPxpAlertStatus() {
        return pxpAlertStatus;
    }

    public void registerFmListener(PxpFmStatusChangeListener listener) {
        if (!fmListeners.contains(listener)) {
            fmListeners.add(listener);
        }
    }

    public void registerPxpListener(PxpFmStatusChangeListener listener) {
        if (!pxpListeners.contains(listener)) {
            pxpListeners.add(listener);
        }
    }

    /**
     * Listeners fire even when the new status equals the old one.
     */
    public void setFindMeStatus(int status) {
        findMeStatus = status;
        notifyFmListeners();
    }

    public void setPxpAlertStatus(int status) {
        pxpAlertStatus = status;
        notifyPxpListeners();
    }

    public void unregisterFmListener(PxpFmStatusChangeListener listener) {
        // Because duplicates are never added, one remove takes the listener off completely;
        // removing a listener that is not registered does nothing.
        fmListeners.remove(listener);
    }

    public void unregisterPxpListener(PxpFmStatusChangeListener listener) {
        pxpListeners.remove(listener);
    }
}
