/*
 * Sends each SSO call as a JSON POST to the sso_url string resource plus a path, one at a time on
 * a single background thread. Each call ends with the listener getting the parsed reply, or null
 * when connecting, reading or parsing fails. The listener runs on that background thread, not on
 * the caller's.
 */
package com.cytedor.trade.sso;

import android.content.Context;

import com.jalrarel.kctets.btnotification.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Posts the SSO requests as JSON to the sign-in address, off the main thread, and hands back the
 * JSON reply, or null when there is none.
 */
public class ApiClient {
    public interface JsonResultListener {
        void onResult(JSONObject json);
    }

    private final String baseUrl;
    /**
     * A single thread runs the posts in the order they were submitted, so one request finishes
     * before the next one starts.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    ApiClient(Context context) {
        baseUrl = context.getString(R.string.sso_url);
    }

    private void post(final String path, final JSONObject params, final JsonResultListener listener) {
        executor.execute(new Runnable() {
            public void run() {
                JSONObject reply = null;
                try {
                    // baseUrl and path are joined with nothing between them, so the sso_url
                    // resource must end with the slash before paths such as "sso/login".
                    HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = conn.getOutputStream();
                    out.write(params.toString().getBytes("UTF-8"));
                    out.close();
                    // Status 400 and above is read from the error stream, so a JSON error body
                    // still reaches the listener as a reply; a body that is not JSON makes the
                    // parse throw and gives null.
                    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    reply = new JSONObject(body.toString("UTF-8"));
                } catch (Exception e) {
                    com.sdk.util.DebugLog.log(e);
                }
                // Called outside the try, so the listener is called exactly once per post, whether
                // the request succeeded or failed.
                listener.onResult(reply);
            }
        });
    }

    public void ssoConnect(TradeServiceImpl service, JSONObject params, JsonResultListener listener) {
        post("sso/connect", params, listener);
    }

    public void ssoLogin(TradeServiceImpl service, JSONObject params, JsonResultListener listener) {
        post("sso/login", params, listener);
    }

    public void ssoRegister(TradeServiceImpl service, JSONObject params, JsonResultListener listener) {
        post("sso/register", params, listener);
    }

    public void ssoCheck(TradeServiceImpl service, JSONObject params, JsonResultListener listener) {
        post("sso/check", params, listener);
    }
}
