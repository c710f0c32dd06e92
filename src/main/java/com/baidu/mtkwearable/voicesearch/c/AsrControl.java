/*
 * Handles two command codes for speech recognition. Code 1001 carries a JSON action; it is checked
 * at once, and the recognizer work is posted to the given looper's handler. Code 1003 carries
 * audio bytes, which are stored under the current session id. That id is shared by the invoke
 * path, the posted runnables and the listener callbacks. Events for each streamed session are sent
 * through the RPC client without waiting for a reply. The access token is refreshed when the
 * object is built and again on one listed recognizer error.
 */
package com.baidu.mtkwearable.voicesearch.c;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mtkwearable.voicesearch.AudioStore;
import com.baidu.mtkwearable.voicesearch.RecognitionListenerBase;
import com.baidu.mtkwearable.voicesearch.TokenManager;
import com.baidu.mtkwearable.voicesearch.VoiceSearchRuntime;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AsrControl implements CommandHandler {
    /**
     * These are the codes returned by getCommandCodes. invoke branches on exactly these two and
     * returns null for any other code.
     */
    private static final int[] commandCodes = {1001, 1003};
    private Handler handler;
    private RpcClient rpcClient;
    private TokenManager tokenManager;
    private String userAgent;
    private RecognitionListener listener;
    /**
     * Id of the open streamed-audio session, or null when there is none. Only action 1 with
     * audioRecord 2 sets it, and actions 1, 2 and 3 clear it. It is read by the code 1003 path and
     * by both listener callbacks.
     */
    private String sessionId;
    private SpeechRecognizer recognizer;

    /**
     * The token is refreshed before any start can attach it. The listener is built around the base
     * listener and installed on the recognizer as the last step.
     */
    public AsrControl(SpeechRecognizer recognizer, Looper looper) {
        this.recognizer = recognizer;
        rpcClient = VoiceSearchRuntime.rpcClient();
        handler = new Handler(looper);

        tokenManager = new TokenManager(
                VoiceSearchRuntime.clientId,
                VoiceSearchRuntime.clientSecret
        );
        tokenManager.refresh();

        listener = new RecognitionListenerBase(
                rpcClient,
                VoiceSearchRuntime.sessionOptions()
        ) {
            @Override
            public void onError(int error) {
                // On this one error code the token is refreshed, so a later start carries the new
                // token. The error is still passed on to the base listener below.
                if (error == 339972) {
                    tokenManager.refresh();
                }
                // Sends event action 2 with no sample rate. sessionId is left set here, so a later
                // stop, cancel or new start still releases that session's audio.
                if (sessionId != null) {
                    reportEvent(sessionId, 2, 0);
                }
                super.onError(error);
            }

            @Override
            public void onEndOfSpeech() {
                if (sessionId != null) {
                    reportEvent(sessionId, 2, 0);
                }
                super.onEndOfSpeech();
            }
        };
        this.recognizer.setRecognitionListener(listener);
    }

    @Override
    public int[] getCommandCodes() {
        return commandCodes;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public JSONObject invoke(int code, byte[] payload) throws IllegalArgumentException {
        if (code == 1001) {
            try {
                JSONObject jo = JsonCodec.decode(payload);
                if (Log.isLoggable("ASRControl", Log.DEBUG)) {
                    Log.d("ASRControl", "onInvoke code is " + code + " " + jo.toString());
                }
                return handleAction(jo);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (code == 1003) {
            try {
                // The unpacked bundle's "data" bytes are stored under sessionId, which is null
                // when no streamed session is open. Any exception here is swallowed and null is
                // returned.
                return AudioStore.store(AudioStore.unpack(payload).getByteArray("data"), sessionId);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Validation happens on the calling thread, and the recognizer calls run on the handler's
     * thread. Example: {"action":1,"audioRecord":2} starts a streamed session. A missing action
     * reads as 0 through optInt and is rejected before anything is posted.
     */
    private JSONObject handleAction(JSONObject jo) {
        final int action = jo.optInt("action");
        final int audioRecord = jo.optInt("audioRecord");
        if (action < 1 || action > 3) {
            throw new IllegalArgumentException("invalid params " + jo);
        }

        handler.post(new Runnable() {
            public void run() {
                switch (action) {
                    case 1: {
                        Intent intent = new Intent("android.speech.action.WEB_SEARCH");
                        // A new start ends the audio of any earlier streamed session.
                        if (sessionId != null) {
                            AudioStore.release(sessionId);
                            sessionId = null;
                        }

                        if (tokenManager != null) {
                            intent.putExtra("baidu.speechengine.extra.ACCESS_TOKEN", tokenManager.getToken());
                        }
                        if (!TextUtils.isEmpty(userAgent)) {
                            intent.putExtra("baidu.speechengine.extra.USER_AGENT", userAgent);
                        }
                        // Only audioRecord 2 streams audio. Any other value, including a missing
                        // one read as 0, starts recognition with the Bluetooth extra instead.
                        if (audioRecord == 2) {
                            // audio is streamed in through a session-specific URI
                            sessionId = UUID.randomUUID().toString();

                            intent.putExtra(
                                    "baidu.speechengine.extra.AUDIO_URI",
                                    AudioStore.uriFor(sessionId)
                            );
                            intent.putExtra("baidu.speechengine.extra.SAMPLE_RATE", 8000);

                            recognizer.startListening(intent);
                            // The start event carries the 8000 sample rate. Stop events pass 0,
                            // which reportEvent leaves out of the payload.
                            reportEvent(sessionId, 1, 8000);
                        } else {
                            intent.putExtra("baidu.speechengine.extra.BLUETOOTH", true);
                            intent.putExtra("baidu.speechengine.extra.SAMPLE_RATE", 8000);
                            recognizer.startListening(intent);
                        }
                        break;
                    }
                    case 2:
                        // For a streamed session, stop releases its audio and reports the stop
                        // before forgetting the id.
                        recognizer.stopListening();
                        if (sessionId != null) {
                            AudioStore.release(sessionId);
                            reportEvent(sessionId, 2, 0);
                            sessionId = null;
                        }
                        break;
                    case 3:
                        // Cancel releases the session's audio but, unlike stop, reports no event.
                        recognizer.cancel();
                        if (sessionId != null) {
                            AudioStore.release(sessionId);
                            sessionId = null;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        return null;
    }

    /**
     * Builds {session, action[, sampleRate]} and sends it as RPC code 2007, ignoring the returned
     * future. A JSONException is only printed, and the partly filled payload is still sent.
     */
    private void reportEvent(String sessionId, int action, int sampleRate) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("session", sessionId);
            payload.put("action", action);
            if (sampleRate != 0) {
                payload.put("sampleRate", sampleRate);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rpcClient.invokeAsync(2007, payload);
    }
}
