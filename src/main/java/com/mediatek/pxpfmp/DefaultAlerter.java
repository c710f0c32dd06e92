/*
 * Turns an immediate-alert level into a local ring and vibration. For level 1 or 2, alert first
 * tears down any running player and vibration and then starts new ones. The sound comes from an
 * asset descriptor that the constructor opens once. Each alert also schedules a fresh
 * AlertTimeoutTask on a single Timer. The player and vibrator fields are shared between the
 * caller's thread, the Timer thread and the focus listener, so starting and stopping are
 * synchronized on this object. uninit must come last: after timer.cancel(), a further alert(1) or
 * alert(2) makes Timer.schedule throw IllegalStateException.
 */
package com.mediatek.pxpfmp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a looping alarm sound and a repeating vibration for an immediate-alert level; level 0
 * or the alert timeout stops both.
 */
public class DefaultAlerter {
    private static final String TAG = "DefaultAlerter";
    private static final boolean ENABLE_ALERT_SOUND = true;
    private static final boolean ENABLE_ALERT_VIBRATION = true;

    private final Context context;
    /**
     * One Timer thread runs every timeout task for this alerter; uninit cancels it, and a
     * cancelled Timer can never schedule again.
     */
    private final Timer timer = new Timer();

    private static final int ALERT_DELAY_MS = 3000;
    private static final int ALERT_TIMEOUT_MS = 3000;
    private static final int ALERT_VOLUME = 10;

    private static final String ALERT_SOUND_ASSET = "music/Alarm_Beep_03.ogg";
    private static final long[] VIBRATE_PATTERN = new long[] { 500, 500 };

    /**
     * Opened in the constructor and reused as the data source of every new MediaPlayer; it stays
     * null if openFd threw, and uninit closes it.
     */
    private AssetFileDescriptor alertFd;
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private TimerTask timerTask;

    DefaultAlerter(Context context) {
        Log.v(TAG, "DefaultAlerter");
        this.context = context;

        AssetManager manager = context.getAssets();
        try {
            alertFd = manager.openFd(ALERT_SOUND_ASSET);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same listener object is passed to requestAudioFocus and abandonAudioFocus, because
     * AudioManager matches the abandon to the request by this listener.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new DefaultAlerterFocusListener(this);

    /**
     * Cancels the pending task before scheduling a new one, so repeated alerts restart the window
     * instead of stacking: alerts at t=0 and t=2000 ms leave a single task due at t=5000 ms. A new
     * task object is needed each time because a TimerTask cannot be scheduled twice.
     */
    private void startTimerTask() {
        Log.v(TAG, "setTimerTask");

        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new AlertTimeoutTask(this);
        timer.schedule(timerTask, ALERT_TIMEOUT_MS);
    }

    /**
     * If ring is existing or vibration, stop them
     */
    final boolean stopAlert() {
        Log.v(TAG, "stopAlert");

        // A null task only means no alert has been started yet; the stop still goes ahead.
        if (timerTask == null)
            Log.e(TAG, "mTimerTask is null!");

        stopRingAndVib();
        return true;
    }

    /**
     * Idempotent: each resource is nulled after release, so a second call, for example from the
     * focus listener after a timeout, does nothing. The player is stopped before focus is
     * abandoned and released last.
     */
    final synchronized void stopRingAndVib() {
        Log.d(TAG, "stopRingAndVib");

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(audioFocusListener);
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /**
     * Apply ring and vibration
     */
    private synchronized void applyRingAndVib() {
        Log.d(TAG, "applyRingAndVib: ");

        // Releases any previous player and cancels any vibration first; otherwise a second alert
        // would leave the old MediaPlayer playing and unreachable.
        stopRingAndVib();

        if (ENABLE_ALERT_SOUND) {
            mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setDataSource(alertFd.getFileDescriptor(), alertFd.getStartOffset(), alertFd.getLength());
                mediaPlayer.setLooping(true);
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Sets the alarm stream to absolute index 10 with flags 0, so no volume UI is
                // shown; this changes the device's alarm volume for every app.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, ALERT_VOLUME, 0);

                // The stream type must be set before prepare, or MediaPlayer ignores it.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));

                mediaPlayer.prepare();
                // Focus is requested only after prepare succeeds, so a prepare failure never takes
                // focus; it is transient focus, which lets other audio resume once the alert is
                // abandoned.
                audioManager.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                Log.e(TAG, "Media Player IllegalStateException");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "Media Player IOException");
                e.printStackTrace();
            }
        }

        if (ENABLE_ALERT_VIBRATION) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Repeat index 0 loops the whole pattern until cancel: wait 500 ms, vibrate 500 ms,
            // then again.
            vibrator.vibrate(VIBRATE_PATTERN, 0);
        }
    }

    /**
     * Handle alert
     * 
     * @param level
     *            Alert level
     */
    public final boolean alert(int level) {
        Log.d(TAG, "alert: level = " + level);

        boolean returnVal = false;

        // Levels 1 and 2 behave the same. alert(2) rings, vibrates, arms the timeout and returns
        // true. alert(0) stops and returns true. alert(5) changes nothing and returns false.
        switch (level) {
        case 0:
            returnVal = stopAlert();
            break;
        case 1:
        case 2:
            applyRingAndVib();
            startTimerTask();
            returnVal = true;
            break;
        default:
            Log.e(TAG, "Invalid level");
        }

        return returnVal;
    }

    /**
     * Stops any alert and closes the alert sound asset
     */
    public final boolean uninit() {
        // Stops playback before cancelling the timer, which discards any pending timeout, and
        // closes the descriptor last, because a running player reads from it.
        stopAlert();
        timer.cancel();

        try {
            alertFd.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        return true;

    }
}
