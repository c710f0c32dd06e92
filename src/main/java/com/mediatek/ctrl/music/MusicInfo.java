package com.mediatek.ctrl.music;

/**
 * Music information object.
 */
class MusicInfo {
    /**
     * Song name.
     */
    public String songName;

    /**
     * Current volume.
     */
    public int volume;

    /**
     * PlayStatus.
     */
    public boolean playStatus;

    /**
     * Standard constructor without any parameters.
     */
    public MusicInfo() {
        // These defaults hold until the fields are filled. The info reply calls
        // songName.getBytes(), so songName must be set first.
        songName = null;
        volume = 0;
        playStatus = false;
    }

    /**
     * Convert MusicInfo to a string description.
     */
    @Override
    public String toString() {
        return "MusicInfo[songname=" + songName + " volume=" + volume
                + " playstatus=" + playStatus + "]";
    }
}
