/*
 * Stand-in for the vendor wearable SDK: a module that talks to the watch. What it sends goes
 * through the WearableManager to the watch; what the watch sends comes back to the controllers
 * whose receiver tags hold the message's second token.
 */
package com.mediatek.wearable;

import java.util.HashSet;

public class Controller {
    private final String name;
    private final int cmdType;
    private HashSet<String> receiverTags = new HashSet<String>();

    public Controller(String name, int cmdType) {
        this.name = name;
        this.cmdType = cmdType;
    }

    public void setReceiverTags(HashSet<String> tags) {
        receiverTags = tags;
    }

    public HashSet<String> getReceiverTags() {
        return receiverTags;
    }

    public void init() {
    }

    public void onConnectionStateChange(int state) {
    }

    protected void onProgress(float progress) {
    }

    public void onReceive(byte[] data) {
    }

    /**
     * Sends header and data as one message; with progress set, onProgress(1.0) reports it done.
     * Throws IllegalStateException when no watch is connected.
     */
    public void send(String header, byte[] data, boolean isValid, boolean progress, int priority) {
        WearableManager.getInstance().transmit(header, data);
        if (progress) {
            onProgress(1.0f);
        }
    }

    public void tearDown() {
        WearableManager.getInstance().removeController(this);
    }

    @Override
    public String toString() {
        return name + "(" + cmdType + ")";
    }
}
