/*
 * Tests that starting MainActivity asks a local HTTP server for a JSON version file and shows a
 * download dialog only when the served versionCode is newer. Before each test, the notification
 * prompt is marked answered and the app's listener is listed as enabled, so that getLatestDialog
 * can only return an update dialog. The server is started on the port parsed from
 * R.string.update_url and serves the version.json file that the serve method writes.
 */
package com.jalrarel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;

import com.jalrarel.kctets.btnotification.R;
import com.jalrarel.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.UpdateServer;
import testsupport.Screen;
import testsupport.Watch;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * A fresh folder for each test holds the version.json file that the server returns.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private File version;

    @Before
    public void promptAnsweredAndServerUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UTIL.savePre(app, "mtk", "isInitialApply", "NO");
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.jalrarel.kctets.btnotification/com.jalrarel.app.notification.NotificationReceiver18");
        version = tmp.newFile("version.json");
        // The port comes from the app's own update URL, so the request the app makes reaches this
        // server.
        server = UpdateServer.start(Uri.parse(app.getString(R.string.update_url)).getPort(), version);
    }

    @After
    public void serverDown() {
        // server can be null here because sameVersionNoServerOrNoNetworkShowNothing stops it
        // itself and clears the field.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Writes the reply file; for example, serve(2) gives versionCode 2 and versionName "1.2",
     * which is the version shown in the dialog message.
     */
    private void serve(int code) throws Exception {
        Files.write(version.toPath(), ("{\"versionCode\":" + code
                + ",\"versionName\":\"1." + code + "\",\"url\":\"http://127.0.0.1/app.apk\"}").getBytes());
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        serve(2);
        MainActivity activity = Screen.start();
        Screen.nextActivity(activity);
        // The dialog appears only after the request completes, so the test waits for it rather
        // than checking at once.
        Watch.await(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Version 1.2 is available. Download it now?", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog starts a view intent on the url field of the served JSON.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Watch.await(() -> true);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/app.apk", view.getDataString());
    }

    @Test
    public void sameVersionNoServerOrNoNetworkShowNothing() throws Exception {
        // Three starts share the one null check at the end: code 1 served, no server at all, and
        // code 2 served with no active network; the sleeps give each start's check time to finish.
        serve(1);
        Screen.start();
        Thread.sleep(500);
        server.stop(0);
        server = null;
        Screen.start();
        serve(2);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Screen.start();
        Thread.sleep(1000);
        Watch.await(() -> true);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
