/*
 * Exchanges frames with the watch through the wearable Controller, each sent as a text header of
 * seven space-separated fields followed by the raw payload. An outgoing request waits in send for
 * the response with the same sequence number, which onReceive hands over through a one-slot queue
 * kept in pending. An incoming request goes to the CommandHandler registered for its code. A
 * response with the same sequence number is then sent back: code 0 with the handler's JSON, 2 for
 * an unknown code, or 1 when the handler throws.
 */
package com.baidu.mtkwearable.voicesearch.a;

import com.baidu.mtkwearable.voicesearch.c.CommandHandler;
import com.baidu.mtkwearable.voicesearch.c.JsonCodec;
import com.mediatek.wearable.Controller;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Carries frames to and from the watch as messages "sender receiver type seq code flags length "
 * followed by the payload. A request from the watch goes to the CommandHandler registered for its
 * code, and its JSON result goes back as the response (a non-zero code for a failure).
 */
public class FrameTransport extends Controller {
    private static final String PHONE_TAG = "vs_phone";
    private static final String WATCH_TAG = "vs_watch";
    private static final long RESPONSE_TIMEOUT_MS = 5000;
    private static final int CODE_FAILED = 1;
    private static final int CODE_UNKNOWN_COMMAND = 2;

    /**
     * Keyed by command code; registering a second handler for the same code replaces the first.
     */
    private final Map<Integer, CommandHandler> handlers = new ConcurrentHashMap<Integer, CommandHandler>();
    private final Map<Integer, BlockingQueue<Frame>> pending = new ConcurrentHashMap<Integer, BlockingQueue<Frame>>();

    public FrameTransport() {
        super("FrameTransport", 9);
        HashSet<String> tags = new HashSet<String>();
        tags.add(PHONE_TAG);
        setReceiverTags(tags);
    }

    public void register(CommandHandler handler) {
        for (int code : handler.getCommandCodes()) {
            handlers.put(code, handler);
        }
    }

    /** Sends a request and waits for the watch's response with the same sequence number. */
    public Frame send(Frame request) throws IOException, InterruptedException {
        BlockingQueue<Frame> answer = new ArrayBlockingQueue<Frame>(1);
        // The queue is registered before transmitting so that a response arriving at once still
        // finds it.
        pending.put(request.getSeq(), answer);
        try {
            transmit(request);
            // Waits at most 5000 ms; a response arriving later finds no entry in pending and is
            // dropped.
            Frame response = answer.poll(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (response == null) {
                throw new IOException("no response to seq " + request.getSeq());
            }
            return response;
        } finally {
            pending.remove(request.getSeq());
        }
    }

    private void transmit(Frame frame) {
        // A null payload is sent with length 0. Example: a request with seq 7, code 2008, flags 0
        // and 12 payload bytes gets the header "vs_phone vs_watch 0 7 2008 0 12 ".
        byte[] payload = frame.getPayload() == null ? new byte[0] : frame.getPayload();
        send(PHONE_TAG + " " + WATCH_TAG + " " + frame.getType().ordinal() + " " + frame.getSeq() + " "
                + frame.getCode() + " " + frame.getFlags() + " " + payload.length + " ", payload, true, false, 0);
    }

    @Override
    public void onReceive(byte[] message) {
        int start = 0;
        String[] fields = new String[7];
        // Each of the seven header fields ends at a space, and afterwards start points just past
        // the seventh space, at the first payload byte. Fields 2 to 5 are type ordinal, seq, code
        // and flags.
        for (int i = 0; i < fields.length; i++) {
            int end = start;
            while (message[end] != ' ') {
                end++;
            }
            fields[i] = new String(message, start, end - start);
            start = end + 1;
        }
        Frame frame = new Frame(Integer.parseInt(fields[4]), Frame.FrameType.values()[Integer.parseInt(fields[2])],
                Byte.parseByte(fields[5]), Integer.parseInt(fields[3]), Arrays.copyOfRange(message, start, message.length));
        if (frame.getType() == Frame.FrameType.RESPONSE) {
            BlockingQueue<Frame> answer = pending.get(frame.getSeq());
            if (answer != null) {
                answer.offer(frame);
            }
            return;
        }
        CommandHandler handler = handlers.get(frame.getCode());
        int code = 0;
        byte[] result = new byte[0];
        if (handler == null) {
            code = CODE_UNKNOWN_COMMAND;
        } else {
            try {
                JSONObject json = handler.invoke(frame.getCode(), frame.getPayload());
                result = JsonCodec.encode(json == null ? new JSONObject() : json);
            } catch (Exception e) {
                code = CODE_FAILED;
            }
        }
        transmit(new Frame(code, Frame.FrameType.RESPONSE, (byte) 0, frame.getSeq(), result));
    }
}
