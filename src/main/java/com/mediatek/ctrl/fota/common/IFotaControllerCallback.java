package com.mediatek.ctrl.fota.common;

/**
 * This interface regards to fota controller callback;
 */
public interface IFotaControllerCallback {
    /**
     * This method will be called back when connection state changed.
     * @param state Current state.
     */
    public void onConnectionStateChange(int state);

    /**
     * This method will be called when remote send command to message module.
     * @param command Command that received.
     */
    public void onReceivedCallback(String command);

    /**
     * This method is for communication progress.
     * @param progress Progress info.
     */
    public void onProgress(float progress);

    /**
     * This method will be called back when FOTA type has been received.
     * @param type FOTA type flags.
     */
    public void onFotaTypeReceived(int type);
}
