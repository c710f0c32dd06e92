/*
 * On any MediaPlayer error it logs the error code and stops the alerter's ringing and vibration;
 * returning false lets the player also report completion.
 */
package com.mediatek.pxpfmp;

import android.media.MediaPlayer;
import android.util.Log;

class PlayerErrorListener implements MediaPlayer.OnErrorListener {
	final DefaultAlerter alerter;
	
	PlayerErrorListener(DefaultAlerter defaultAlerter) {
		alerter= defaultAlerter;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("DefaultAlerter", "Media Player onError:" + what);
		alerter.stopRingAndVib();
		return false;
	}
}
