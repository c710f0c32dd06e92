/*
 * Keeps one process-wide flag that FmpGattServer.closeGattServer resets to false; reads and writes
 * of it take no lock.
 */
package com.mediatek.pxpfmp;

public class FmServiceStatusChangeReceiver {
   
	private static boolean serviceAdded = false;

    public static final boolean isFmServiceAdded() {
        return serviceAdded;
    }

    public static final void setServiceStatus(boolean added) {
        serviceAdded = added;
    }
}
