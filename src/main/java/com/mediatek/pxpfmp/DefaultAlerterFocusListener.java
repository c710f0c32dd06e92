/*
 * Stops the owning DefaultAlerter when the alarm loses audio focus, either temporarily or
 * permanently; regaining focus is only logged. Any other change, such as a duck-able loss, is
 * ignored, so the sound keeps playing.
 */
package com.mediatek.pxpfmp;

import android.media.AudioManager;
import android.util.Log;

/**
 * Audio focus change listener
 **/
class DefaultAlerterFocusListener implements AudioManager.OnAudioFocusChangeListener {

    /**
     * It is the alerter whose audio focus request registered this listener; stopAlert on it may
     * run on whatever thread AudioManager delivers the callback on.
     */
    final DefaultAlerter alerter;

    DefaultAlerterFocusListener(DefaultAlerter service) {
        alerter = service;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            Log.d("DefaultAlerter", "AUDIOFOCUS_LOSS_TRANSIENT");
            // Stop the alert
            alerter.stopAlert();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            Log.d("DefaultAlerter", "AUDIOFOCUS_GAIN");
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.d("DefaultAlerter", "AUDIOFOCUS_LOSS");
            // Stop the alert
            alerter.stopAlert();
        }
    }
}
