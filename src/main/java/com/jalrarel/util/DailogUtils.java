/*
 * Shows the update dialog that follows a successful HttpToService check.
 */
package com.jalrarel.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalrarel.kctets.btnotification.R;
import com.jalrarel.main.MainActivity;

public class DailogUtils {
    /**
     * Names the new version that HttpToService found; OK opens its download address.
     */
    public static void doNewVersionUpdate(final MainActivity activity) {
        // Reads the version name and address that HttpToService stores before it sends message 1,
        // so this must run after that check; OK opens the address with ACTION_VIEW, and cancel
        // only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(activity.getString(R.string.update_message, HttpToService.getVersionName()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HttpToService.getDownloadUrl())));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
