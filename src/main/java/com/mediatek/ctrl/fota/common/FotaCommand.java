/*
 * Builds the text header of a FOTA message from five settable fields, joined by spaces with a
 * trailing space so the payload can follow directly; e.g. sender s, receiver r, action 1, option
 * 0, length 20 gives "s r 1 0 20 ".
 */
package com.mediatek.ctrl.fota.common;

/**
 * Header of a FOTA message: "sender receiver action option length ", the same form as
 * RemoteMusicController.sendMusicInfo.
 */
public class FotaCommand {
    private String sender;
    private String receiver;
    private int action;
    private int option;
    private int length;

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        return sender + " " + receiver + " " + action + " " + option + " " + length + " ";
    }
}
