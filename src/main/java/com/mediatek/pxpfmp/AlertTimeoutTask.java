/*
 * A TimerTask that, when it fires, logs the timeout and makes its DefaultAlerter stop ringing and
 * vibrating.
 */
package com.mediatek.pxpfmp;

import android.util.Log;

import java.util.TimerTask;

class AlertTimeoutTask extends TimerTask {
	final DefaultAlerter alerter;
	
	AlertTimeoutTask(DefaultAlerter defaultAlerter) {
		alerter = defaultAlerter;
	}

	@Override
	public void run() {
		Log.e("DefaultAlerter", "TimeTask timeout, stop MediaPlayer");
		alerter.stopRingAndVib();
	}
}
