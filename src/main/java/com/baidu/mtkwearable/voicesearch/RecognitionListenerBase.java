/*
 * Forwards each speech recognizer callback to the watch as an asynchronous 2008 request. Each
 * request is built from a fresh copy of the session options plus an "event" name and at most one
 * value. Result bundles become JSON arrays of the recognized texts, and raw audio buffers are not
 * forwarded.
 */
package com.baidu.mtkwearable.voicesearch;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.baidu.mtkwearable.voicesearch.c.RpcClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each recognizer event to the watch (command 2008): the session options, the event's
 * name and its values.
 */
public class RecognitionListenerBase implements RecognitionListener {
    public static final int EVENT_CODE = 2008;
    private final RpcClient rpcClient;
    private final JSONObject sessionOptions;

    public RecognitionListenerBase(RpcClient rpcClient, JSONObject sessionOptions) {
        this.rpcClient = rpcClient;
        this.sessionOptions = sessionOptions;
    }

    private void sendEvent(String event, String key, Object value) {
        try {
            // Copies the options through their JSON text so each event's fields go into a new
            // object and the shared sessionOptions stays the same from one event to the next.
            JSONObject payload = new JSONObject(sessionOptions.toString());
            payload.put("event", event);
            // Events with no value, such as "ready", pass a null key and carry only the options
            // and the event name.
            if (key != null) {
                payload.put(key, value);
            }
            rpcClient.invokeAsync(EVENT_CODE, payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static JSONArray results(Bundle bundle) {
        // A missing bundle, or one without the results list, gives an empty array, so "results"
        // and "partial" events carry an array in every case.
        ArrayList<String> texts = bundle == null ? null : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return texts == null ? new JSONArray() : new JSONArray(texts);
    }

    public void onReadyForSpeech(Bundle params) {
        sendEvent("ready", null, null);
    }

    public void onBeginningOfSpeech() {
        sendEvent("begin", null, null);
    }

    public void onRmsChanged(float rmsdB) {
        sendEvent("rms", "rms", (double) rmsdB);
    }

    public void onBufferReceived(byte[] buffer) {
    }

    public void onEndOfSpeech() {
        sendEvent("end", null, null);
    }

    public void onError(int error) {
        sendEvent("error", "error", error);
    }

    public void onResults(Bundle results) {
        sendEvent("results", "results", results(results));
    }

    public void onPartialResults(Bundle partialResults) {
        sendEvent("partial", "results", results(partialResults));
    }

    public void onEvent(int eventType, Bundle params) {
        sendEvent("event", "type", eventType);
    }
}
