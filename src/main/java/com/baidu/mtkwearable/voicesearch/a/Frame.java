package com.baidu.mtkwearable.voicesearch.a;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request or response between phone and watch: a command code (for a response, its result
 * code, 0 for success), flags, a sequence number that a response repeats, and a payload.
 */
public class Frame {
    public enum FrameType {
        REQUEST, RESPONSE
    }

    private static final AtomicInteger sNextSeq = new AtomicInteger(1);
    private final int code;
    private final FrameType type;
    private final byte flags;
    private final int seq;
    private byte[] payload;

    Frame(int code, FrameType type, byte flags, int seq, byte[] payload) {
        this.code = code;
        this.type = type;
        this.flags = flags;
        this.seq = seq;
        this.payload = payload;
    }

    /** A new frame with the next sequence number. */
    public static Frame create(int code, FrameType type, byte flags, byte[] payload) {
        return new Frame(code, type, flags, sNextSeq.getAndIncrement(), payload);
    }

    public int getCode() {
        return code;
    }

    public FrameType getType() {
        return type;
    }

    public byte getFlags() {
        return flags;
    }

    public int getSeq() {
        return seq;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void release() {
        payload = null;
    }
}
