/*
 * Carries out playback and volume commands that the remote sends on the msctrl_apk tag, and
 * reports track, play state and volume back with the mtk_msctrl sender tag. onReceive reads an
 * action number from each message, then dispatches a media key, adjusts the music stream volume,
 * or answers an info request from the values MusicNowPlayingReceiver keeps. Media keys go either
 * to one chosen app (setMusicApp) or out as a system-wide ordered broadcast. setContext must be
 * given a Context before keys are dispatched, the volume is changed or the now-playing receiver is
 * registered.
 */
package com.mediatek.ctrl.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.mediatek.wearable.Controller;
import com.mediatek.wearable.WearableManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class RemoteMusicController extends Controller {
    // Sender and Receiver.
    private static final String SENDER_TAG = "mtk_msctrl";
    private static final String RECEIVER_TAG = "msctrl_apk";

    private static final String TAG = "AppManager/Music/Controller";
    /**
     * Action numbers read from the fifth token of an incoming message; onReceive handles 1 and 3
     * to 9, while 0, 2 and 13 fall to the default branch and do nothing.
     */
    public static final int POSITION_OF_COMMAND = 0;
    public static final int POSITION_OF_LAUNCH = 1;
    public static final int POSITION_OF_EXIT = 2;
    public static final int POSITION_OF_PLAY = 3;
    public static final int POSITION_OF_PAUSE = 4;
    public static final int POSITION_OF_VOLUME_UP = 5;
    public static final int POSITION_OF_VOLUME_DOWN = 6;
    public static final int POSITION_OF_PREV = 7;
    public static final int POSITION_OF_NEXT = 8;
    public static final int POSITION_OF_GET_INFO = 9;
    public static final int POSITION_OF_NOTIFY = 13;
    private static final String NAME = "RemoteMusicController";

    /**
     * Set only through setContext, and null until then.
     */
    private Context mContext;
    private static RemoteMusicController instance;
    /**
     * Chosen by setMusicApp; while null, keys are broadcast system-wide instead of targeted.
     */
    private String musicAppPackage = null;
    private AudioManager audioManager;

    // now playing receiver object.
    private final MusicNowPlayingReceiver nowPlayingReceiver;

    /**
     * Registers msctrl_apk as the only tag whose messages reach onReceive, and creates the single
     * now-playing receiver that onConnectionStateChange registers and unregisters.
     */
    public RemoteMusicController() {
        super(NAME, 9);
        HashSet<String> sReceiverTags = new HashSet<String>();
        sReceiverTags.add(RECEIVER_TAG);
        super.setReceiverTags(sReceiverTags);

        if (mContext != null) {
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        this.nowPlayingReceiver = new MusicNowPlayingReceiver();
    }

    /**
     * Lazily creates the shared controller; MusicNowPlayingReceiver reaches the controller through
     * this method.
     */
    public static RemoteMusicController getInstance() {
        return instance != null ? instance : (instance = new RemoteMusicController());
    }

    /** 
     * Send a key event to a music app.
     */
    private void dispatchMediaKey(int keyEvent) {
        // A chosen package takes the targeted path, which still falls back to broadcasting when
        // that package has no media-button receiver.
        if (musicAppPackage != null && musicAppPackage != "") {
            sendKeyToMusicApp(keyEvent);
        } else {
            broadcastMediaKey(keyEvent);
        }
    }

    /** 
     * Broadcast key event to the system, the key event will be preempt by music app.
     */
    private void broadcastMediaKey(int keyEvent) {
        // The down intent is sent before the up intent so that receivers see a full press and
        // release; both are ordered broadcasts that start with RESULT_OK.
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyDown = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                KeyEvent.ACTION_DOWN, keyEvent, 0);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyDown);

        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyUp = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                KeyEvent.ACTION_UP, keyEvent, 0);
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyUp);

        mContext.sendOrderedBroadcast(downIntent, null, null,
                null, Activity.RESULT_OK, null, null);
        mContext.sendOrderedBroadcast(upIntent, null, null,
                null, Activity.RESULT_OK, null, null);
    }

    /** 
     * Send key event to target package app.
     */
    private void sendKeyToMusicApp(int keyEvent) {
        Intent sendIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        List<ResolveInfo> receiverList = null;
        PackageManager packageManager = mContext.getPackageManager();

        // Lists every receiver declared for media-button intents; the loop keeps the first one
        // whose package equals musicAppPackage.
        receiverList = packageManager.queryBroadcastReceivers(sendIntent,
                PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);

        ResolveInfo info = null;
        boolean alreadyFind = false;
        for (Iterator<ResolveInfo> iterator = receiverList.iterator(); iterator.hasNext();) {
            info = iterator.next();
            if (info == null) {
                continue;
            }
            ComponentName com = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            if (musicAppPackage.equals(com.getPackageName())) {
                alreadyFind = true;
                // Breaking here leaves info on the matching entry, which the explicit component
                // below is built from; without the break, info would end on the last entry.
                break;
            }
        }
        if (!alreadyFind) {
            broadcastMediaKey(keyEvent);
            return;
        }

        // The app is started first when it has a launch intent, then the key pair is addressed to
        // its own receiver component rather than to any receiver.
        Intent musicLaunchIntent = packageManager.getLaunchIntentForPackage(musicAppPackage);
        if (musicLaunchIntent != null) {
            mContext.startActivity(musicLaunchIntent);
        }
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyDown = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                KeyEvent.ACTION_DOWN, keyEvent, 0);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyDown);

        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent keyUp = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                KeyEvent.ACTION_UP, keyEvent, 0);
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyUp);

        downIntent.setComponent(new ComponentName(info.activityInfo.packageName,
                info.activityInfo.name));
        upIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));

        mContext.sendOrderedBroadcast(downIntent, null, null,
                null, Activity.RESULT_OK, null, null);
        mContext.sendOrderedBroadcast(upIntent, null, null,
                null, Activity.RESULT_OK, null, null);
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void onConnectionStateChange(int state) {
        super.onConnectionStateChange(state);
        // Acts only in working mode 0. State 3 sends an "E FF" message and starts listening to a
        // fixed list of music-player metadata and play-state actions; state 5 stops listening.
        if (WearableManager.getInstance().getWorkingMode() == 0) {
            if (state == 3) {
                sendMusicInfo(("E" + " " + "FF").getBytes());

                IntentFilter commandFilter = new IntentFilter();
                commandFilter.addAction("com.amazon.mp3.metachanged");
                commandFilter.addAction("com.andrew.apollo.metachanged");
                commandFilter.addAction("com.android.music.metachanged");
                commandFilter.addAction("com.android.music.playstatechanged");
                commandFilter.addAction("com.htc.music.metachanged");
                commandFilter.addAction("com.miui.player.metachanged");
                commandFilter.addAction("com.rdio.android.metachanged");
                commandFilter.addAction("com.real.IMP.metachanged");
                commandFilter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
                commandFilter.addAction("com.sec.android.app.music.metachanged");
                commandFilter.addAction("com.sonyericsson.music.metachanged");
                // for oppo phone player
                commandFilter.addAction("com.oppo.music.service.meta_changed");
                commandFilter.addAction("com.oppo.music.service.playstate_changed");
                // for LG
                commandFilter.addAction("com.lge.music.metachanged");
                if (mContext != null) {
                    mContext.registerReceiver(nowPlayingReceiver, commandFilter);
                }
            } else if (state == 5 && mContext != null) {
                // Unregistering a receiver that was never registered throws, so the failure is
                // logged instead of propagated.
                try {
                    mContext.unregisterReceiver(nowPlayingReceiver);
                } catch (Exception e) {
                    Log.i(TAG, "unregisterReceiver failed, e = " + e);
                }
            }
        }
    }

    @Override
    public void onReceive(byte[] buffer) {
        super.onReceive(buffer);
        String command = new String(buffer);
        Log.i(TAG, "onReceive, command = " + command);
        String[] cmds = command.split(" ");

        // The fifth space-separated token is the action number; a message with fewer than five
        // tokens or a non-numeric token is printed and dropped.
        int action = 0;
        try {
            action = Integer.valueOf(cmds[4]);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        switch (action) {
        case POSITION_OF_LAUNCH:
            // Start the music app.
            dispatchMediaKey(KeyEvent.KEYCODE_MUSIC);
            break;

        case POSITION_OF_PLAY:
            // Play music action.
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
            break;

        case POSITION_OF_PAUSE:
            // Pause music action.
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
            break;

        // Volume steps need audioManager, which exists only after setContext got a non-null
        // Context; without it the command is ignored.
        case POSITION_OF_VOLUME_UP:
            // Volume up.
            if (audioManager != null) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
            break;

        case POSITION_OF_VOLUME_DOWN:
            // Volume down.
            if (audioManager != null) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
            break;

        case POSITION_OF_PREV:
            // Go to prev song.
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            break;

        case POSITION_OF_NEXT:
            // Go to next song.
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
            break;

        case POSITION_OF_GET_INFO:
            // Get music info.
            if (cmds.length <= POSITION_OF_LAUNCH + 4) {
                Log.e(TAG, "onReceive, get info command too short");
                break;
            }
            String packageName = cmds[POSITION_OF_LAUNCH + 4];
            MusicInfo musicinfo = new MusicInfo();
            // Track and play state come from the static values the now-playing receiver last
            // stored; volume stays 0 without an audioManager.
            musicinfo.songName = MusicNowPlayingReceiver.getTrackName();
            musicinfo.playStatus = MusicNowPlayingReceiver.getPlayStatus();

            if (audioManager != null) {
                musicinfo.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }

            int audioStatus = 0;
            if (musicinfo.playStatus) {
                audioStatus = 1;
            }

            // Example: package "abc", song "Hi", playing, volume 7 gives "9 abc 00 31 2 Hi 30 1 1
            // 32 1 7 FF".
            command = "" + POSITION_OF_GET_INFO + " " + packageName + " " + "00" +
                " " + "31" + " " + musicinfo.songName.getBytes().length + " " +
                musicinfo.songName + " " + "30" + " " + 1 + " "  + audioStatus +
                " " + "32" + " " + 1 + " " + musicinfo.volume + " " + "FF";

            Log.i(TAG, "onReceive, musicinfo.songname = " +
                musicinfo.songName + " playstatus = "  + audioStatus);

            sendMusicInfo(command.getBytes());
            break;

        default:
            break;
        }
    }

    /**
     * Exceptions from the base send are printed and swallowed, so a failed send is invisible to
     * callers of sendMusicInfo.
     */
    @Override
    public void send(String sender, byte[] data, boolean isValid, boolean success, int priority) {
        try {
            super.send(sender, data, isValid, success, priority);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the header "mtk_msctrl msctrl_apk 0 0 <length> " in front of the payload, with a
     * trailing space and with length as data.length in bytes; a 4-byte payload gives "mtk_msctrl
     * msctrl_apk 0 0 4 ".
     */
    public void sendMusicInfo(byte[] data) {
        StringBuffer cmd = new StringBuffer();
        cmd.append(SENDER_TAG).append(" ");// Sender
        cmd.append(RECEIVER_TAG).append(" ");// Receiver
        cmd.append(0).append(" ");// Action
        cmd.append(0).append(" ");// Option
        cmd.append(data.length).append(" ");// Length
        send(cmd.toString(), data, true, false, 0);
    }

    /**
     * Provides the Context and AudioManager that key dispatch, volume changes and receiver
     * registration use. Passing null clears the context but keeps any earlier AudioManager.
     */
    public void setContext(Context context) {
        mContext = context;
        if (mContext != null) {
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Passing null sends later keys from dispatchMediaKey out as system-wide broadcasts.
     */
    public void setMusicApp(String packageName) {
        musicAppPackage = packageName;
    }

    @Override
    public void tearDown() {
        super.tearDown();
    }
}
