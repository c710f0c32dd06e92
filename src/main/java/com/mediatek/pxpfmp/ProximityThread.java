package com.mediatek.pxpfmp;

import android.os.Looper;

class ProximityThread extends Thread {
	
	final ProximityProfileService service;
	ProximityThread(ProximityProfileService ps) {
		service = ps;
	}
	
	/**
     * Prepare looper and thread handler, looper start loop in here
     */
	@Override
	public void run() {
		// handler stays null until this thread has prepared its Looper.
		Looper.prepare();
        service.handler = new ProximityHandler(this);
        Looper.loop();
    }
}
