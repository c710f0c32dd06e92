/*
 * Fetches an access token with a client-credentials POST on a new thread for each refresh, and
 * stores it in a volatile field that getToken reads. A failed fetch is only logged and leaves the
 * previous token in place.
 */
package com.baidu.mtkwearable.voicesearch;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Access token of the speech service for the client id and secret, fetched from the token
 * address off the main thread.
 */
public class TokenManager {
    private static final String TAG = "TokenManager";
    private final String clientId;
    private final String clientSecret;
    /**
     * Volatile so that a token written by a refresh thread is seen by getToken callers on other
     * threads.
     */
    private volatile String token;

    public TokenManager(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public void refresh() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // tokenUrl is read when the thread runs, so VoiceSearchRuntime.start must have
                    // set it by then; a bad or missing address throws here and is only logged.
                    HttpURLConnection conn = (HttpURLConnection) new URL(VoiceSearchRuntime.tokenUrl).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    // The id and secret are URL-encoded so that characters such as & or = in them
                    // cannot split the form fields.
                    out.write(("grant_type=client_credentials&client_id=" + URLEncoder.encode(clientId, "UTF-8")
                            + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8")).getBytes("UTF-8"));
                    out.close();
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    // Reads until end of stream and decodes the body as UTF-8 only once all bytes
                    // are in, so a multi-byte character split across two chunks stays whole.
                    while ((n = in.read(buffer)) > 0) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    token = new JSONObject(body.toString("UTF-8")).getString("access_token");
                } catch (Exception e) {
                    Log.w(TAG, "token refresh failed: " + e);
                }
            }
        }).start();
    }

    /** The last token fetched, or null. */
    public String getToken() {
        return token;
    }
}
