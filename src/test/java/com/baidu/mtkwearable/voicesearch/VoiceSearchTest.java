/*
 * Drives voice search from the watch side with Robolectric and reads the phone's frames back from
 * the watch. Frames are space-separated fields: sender tag, receiver tag, kind (0 request, 1
 * response), sequence number, code, one further field, payload length, then payload. The tests
 * check the recognizer intents, audio chunks landing behind a content URI, events the phone pushes
 * to the watch, and token refresh after a recognizer error. They also check that a failed reply
 * fails an RPC future.
 */
package com.baidu.mtkwearable.voicesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.SpeechRecognizer;

import com.jalrarel.kctets.btnotification.R;
import com.mediatek.wearable.StandInWatch;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import standin.TokenServer;
import testsupport.Watch;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
    private StandInWatch watch;
    /**
     * Each request takes the next number, so its response can be told apart from earlier ones
     * still held in received().
     */
    private int nextSeq = 100;

    /** The watch sends a request frame; returns the phone's response: "code payload". */
    private String request(int code, String payload) throws Exception {
        int seq = nextSeq++;
        watch.send("vs_watch vs_phone 0 " + seq + " " + code + " 0 " + payload.length() + " " + payload);
        Watch.await(() -> true);
        for (String m : watch.received()) {
            // The limit of 8 keeps the payload, which may contain spaces, whole in t[7].
            String[] t = m.split(" ", 8);
            // A response (kind 1) with this seq; t[4] is then its result code, so the return reads
            // like "0 {}".
            if (t[2].equals("1") && t[3].equals("" + seq)) {
                return t[4] + " " + t[7];
            }
        }
        throw new AssertionError("no response to " + seq);
    }

    /** The phone's requests to the watch so far, for a code; each answered with result code 0. */
    private List<JSONObject> events(int code) throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (String m : watch.received()) {
            String[] t = m.split(" ", 8);
            // Requests (kind 0) from the phone with this code; each one is answered under its own
            // seq with result 0 and the two-byte payload "{}".
            if (t[2].equals("0") && t[4].equals("" + code)) {
                events.add(new JSONObject(t[7]));
                watch.send("vs_watch vs_phone 1 " + t[3] + " 0 0 2 {}");
            }
        }
        return events;
    }

    private int awaitEvents(int code, int count) throws Exception {
        // Polls up to 100 times, 50 ms apart, about five seconds in all. It returns the count
        // found, so a shortfall shows up in the caller's assertion.
        for (int i = 0; i < 100 && events(code).size() < count; i++) {
            Thread.sleep(50);
        }
        return events(code).size();
    }

    @Test
    public void watchStreamsAudioToTheRecognizer() throws Exception {
        watch = Watch.connect();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Action 1 with audioRecord 2 starts a recognition fed by audio from the watch.
        assertEquals("0 {}", request(1001, "{\"action\":1,\"audioRecord\":2}"));
        Intent start = recognizer.getLastRecognizerIntent();
        assertEquals(8000, start.getIntExtra("baidu.speechengine.extra.SAMPLE_RATE", 0));
        Uri audio = start.getParcelableExtra("baidu.speechengine.extra.AUDIO_URI");
        // The phone announces the session with one 2007 event whose session is the audio URI's
        // last path segment.
        assertEquals(1, awaitEvents(2007, 1));
        JSONObject started = events(2007).get(0);
        assertEquals(audio.getLastPathSegment(), started.getString("session"));
        assertEquals(8000, started.getInt("sampleRate"));

        request(1003, "abc");
        // Code 1003 chunks accumulate: "abc" then "def" gives a reported size of 6, and the URI
        // reads back "abcdef".
        assertTrue(request(1003, "def").endsWith("\"size\":6}"));
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(audio);
        assertEquals("abcdef", new String(in.readAllBytes()));
        in.close();

        // Action 2 sends a second 2007 event carrying action 2, and a later chunk is still
        // acknowledged with "0 {}".
        request(1001, "{\"action\":2}");
        assertEquals(2, awaitEvents(2007, 2));
        assertEquals(2, events(2007).get(1).getInt("action"));
        assertEquals("0 {}", request(1003, "x"));

        // Action 1 without audioRecord sets the BLUETOOTH extra instead, and the following action
        // 3 sends no 2007 event.
        request(1001, "{\"action\":1}");
        assertTrue(recognizer.getLastRecognizerIntent().getBooleanExtra("baidu.speechengine.extra.BLUETOOTH", false));
        request(1001, "{\"action\":3}");
        assertEquals(2, events(2007).size());

        request(1001, "{\"action\":1,\"audioRecord\":2}");
        Uri first = recognizer.getLastRecognizerIntent().getParcelableExtra("baidu.speechengine.extra.AUDIO_URI");
        request(1003, "abc");
        // Starting a second audio session while one is open removes the first session's "audio-"
        // file from the temp directory.
        request(1001, "{\"action\":1,\"audioRecord\":2}");
        assertFalse(new File(System.getProperty("java.io.tmpdir"), "audio-" + first.getLastPathSegment()).exists());
        request(1001, "{\"action\":3}");
        assertEquals("0 {}", request(1003, "y"));
        // An unknown action is answered with result code 1.
        assertTrue(request(1001, "{\"action\":7}").startsWith("1 "));
    }

    @Test
    public void recognizerEventsReachTheWatchAndErrorsRefreshTheToken() throws Exception {
        watch = Watch.connect();
        Context app = RuntimeEnvironment.getApplication();
        HttpServer tokens = TokenServer.start(Uri.parse(app.getString(R.string.voice_token_url)).getPort(),
                app.getString(R.string.voice_client_id), app.getString(R.string.voice_client_secret));
        try {
            ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
            request(1001, "{\"action\":1}");
            // The first start carries no access token.
            assertNull(recognizer.getLastRecognizerIntent().getStringExtra("baidu.speechengine.extra.ACCESS_TOKEN"));
            Bundle results = new Bundle();
            ArrayList<String> texts = new ArrayList<String>();
            texts.add("weather today");
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, texts);
            recognizer.triggerOnResults(results);
            // The results and the error each reach the watch as an event under EVENT_CODE, in that
            // order.
            recognizer.triggerOnError(339972);
            assertEquals(2, awaitEvents(RecognitionListenerBase.EVENT_CODE, 2));
            assertEquals("weather today", events(RecognitionListenerBase.EVENT_CODE).get(0).getJSONArray("results").get(0));
            assertEquals(339972, events(RecognitionListenerBase.EVENT_CODE).get(1).getInt("error"));

            // Restarts recognition until the start intent carries a token from the local token
            // server, trying up to 100 times.
            for (int i = 0; i < 100 && recognizer.getLastRecognizerIntent()
                    .getStringExtra("baidu.speechengine.extra.ACCESS_TOKEN") == null; i++) {
                Thread.sleep(50);
                request(1001, "{\"action\":1}");
            }
            assertNotNull(recognizer.getLastRecognizerIntent().getStringExtra("baidu.speechengine.extra.ACCESS_TOKEN"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            tokens.stop(0);
        }
    }

    @Test
    public void failedResponseFailsTheCall() throws Exception {
        watch = Watch.connect();
        Future<JSONObject> call = VoiceSearchRuntime.rpcClient().invokeAsync(2007, new JSONObject());
        String frame = null;
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(50);
            // The first frame the watch sees is the phone's request. Its seq (field 3) is echoed
            // back in a response with result code 5.
            frame = watch.received().isEmpty() ? null : watch.received().get(0);
        }
        watch.send("vs_watch vs_phone 1 " + frame.split(" ")[3] + " 5 0 0 ");
        try {
            call.get();
            // Reached only if get returned, which fails the test.
            assertFalse("call succeeded", true);
        } catch (ExecutionException e) {
            // The nonzero result surfaces as a RemoteException inside the ExecutionException.
            assertTrue(e.getCause() instanceof RemoteException);
        }
    }
}
