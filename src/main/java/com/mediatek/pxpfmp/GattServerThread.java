/*
 * Sets up a looper, gives the server its GattServerHandler before asking it to open, then loops to
 * handle its messages.
 */
package com.mediatek.pxpfmp;

import android.os.Looper;

class GattServerThread extends Thread {

	final FmpGattServer fmpGattServer; 
	GattServerThread(FmpGattServer fGattServer) {
		fmpGattServer = fGattServer;
	}
	
	@Override
	public void run() {
		Looper.prepare();
        fmpGattServer.mHandler = new GattServerHandler(this);
        fmpGattServer.openGattServer();
        Looper.loop();
    }
}
