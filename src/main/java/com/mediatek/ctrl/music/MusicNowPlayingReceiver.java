/*
 * Keeps the latest track name and play state from music-player broadcasts and forwards each update
 * to the remote through RemoteMusicController. Both values are static, so RemoteMusicController
 * reads them back for info requests without holding this receiver.
 */
package com.mediatek.ctrl.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MusicNowPlayingReceiver extends BroadcastReceiver {
    private static final String TAG = "AppManager/Music/Controller";
    private static String trackName = "";
    private static boolean playStatus = false;

    public static boolean getPlayStatus() {
        return playStatus;
    }

    public static String getTrackName() {
        return trackName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String command;
        int audioStatus = 0;

        // An extra that is absent leaves the previous static value in place; a null track becomes
        // the empty string.
        if (intent.hasExtra("playing")) {
            playStatus = intent.getBooleanExtra("playing", false);
        }

        if (playStatus == true) {
            audioStatus = 1;
        }

        if (intent.hasExtra("track")) {
            trackName = intent.getStringExtra("track");
            if (trackName == null) {
                trackName = "";
            }
        }

        // Example: track "Hi" while playing builds "D 0 00 31 2 Hi 30 1 1 FF"; the count before
        // the name is bytes in the default charset, not characters.
        command = "D" + " " + 0 + " " + "00" + " " + "31" + " "
                + trackName.getBytes().length + " " + trackName + " " + "30"
                + " " + 1 + " " + audioStatus + " " + "FF";
        Log.i(TAG, "onReceive, mAudioTrackName = " + trackName
                + " playstatus = " + audioStatus);
        if (command != null) {
            RemoteMusicController.getInstance().sendMusicInfo(command.getBytes());
        }
    }
}
