/*
 * Runs on its own thread. It downloads the JSON at the update_url string and compares its
 * versionCode with the installed versionCode. When the server's code is higher, it stores
 * versionName and url in static fields and sends message 1 to MainActivity's myHandler. Any
 * network, timeout, JSON or package-lookup failure is logged, and the thread ends without sending
 * anything.
 */
package com.jalrarel.util;

import android.content.pm.PackageManager;
import android.util.Log;

import com.jalrarel.kctets.btnotification.R;
import com.jalrarel.main.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches the newest version's data (versionCode, versionName, url) from the update address and
 * tells MainActivity (message 1) when it is newer than the installed version.
 */
public class HttpToService extends Thread {
    private static final String TAG = "HttpToService";
    private static String sVersionName;
    private static String sDownloadUrl;
    private final MainActivity activity;

    public HttpToService(MainActivity activity) {
        this.activity = activity;
    }

    public static String getVersionName() {
        return sVersionName;
    }

    public static String getDownloadUrl() {
        return sDownloadUrl;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(activity.getString(R.string.update_url)).openConnection();
            // Connecting and reading each give up after 5 seconds, which ends in the catch block.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            // Only a strictly higher code counts: a server code of 12 against an installed 11
            // sends the message, while 11 against 11 does not.
            if (json.getInt("versionCode") > installed) {
                // Both fields are set before the message is sent, so the dialog reads the new
                // values.
                sVersionName = json.getString("versionName");
                sDownloadUrl = json.getString("url");
                activity.myHandler.sendEmptyMessage(1);
            }
        } catch (Exception e) {
            Log.w(TAG, "version check failed: " + e);
        }
    }
}
