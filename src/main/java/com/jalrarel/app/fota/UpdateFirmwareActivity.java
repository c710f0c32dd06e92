/*
 * Builds a two-line screen in code and starts sending the file named by the EXTRA_PATH extra
 * through FotaHelper. The status line shows each progress value and then the final result. The
 * version line is set from getCustomDevInfo, and each non-null reply to getVersionInfo is appended
 * below that text. The helper is given a Handler created on the main thread in onCreate.
 */
package com.jalrarel.app.fota;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytedor.bluetooth.FotaCtrlArgs;
import com.cytedor.bluetooth.FotaHelper;
import com.jalrarel.kctets.btnotification.R;

import java.io.File;

/**
 * Sends the chosen firmware file to the watch, showing the progress, the result and the watch's
 * version info.
 */
public class UpdateFirmwareActivity extends Activity {
    public static final String EXTRA_PATH = "firmware_path";
    private TextView mStatus;
    private TextView mVersion;
    /**
     * Created once in onCreate and used for both the firmware send and the version query.
     */
    private FotaHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        mStatus = new TextView(this);
        mVersion = new TextView(this);
        layout.addView(mStatus);
        layout.addView(mVersion);
        setContentView(layout);

        mHelper = new FotaHelper(new Handler());
        // Shows progress 0 before sending starts, so the status line is filled while the first
        // onProcess is awaited.
        mStatus.setText(getString(R.string.fota_progress, 0));
        // new File(String) throws NullPointerException on a null path, so whoever starts this
        // screen must put EXTRA_PATH in the intent.
        mHelper.sendFotaData(new File(getIntent().getStringExtra(EXTRA_PATH)), new FotaCtrlArgs.IFotaCallback() {
            public void onProcess(int process) {
                mStatus.setText(getString(R.string.fota_progress, process));
            }

            // Only the result code picks the text; recv is not shown.
            public void onResult(int result, String recv) {
                mStatus.setText(resultText(result));
            }
        });
        mHelper.getVersionInfo(new FotaCtrlArgs.IFotaCallback() {
            public void onProcess(int process) {
            }

            public void onResult(int result, String recv) {
                if (recv != null) {
                    mVersion.append("\n" + recv);
                }
            }
        });
        mVersion.setText(mHelper.getCustomDevInfo().toString());
    }

    /**
     * The four known codes each have their own string; any other code, e.g. 7, is shown through
     * fota_failed with the number filled in.
     */
    private String resultText(int result) {
        switch (result) {
            case FotaCtrlArgs.FOTA_SEND_VIA_BT_SUCCESS:
                return getString(R.string.fota_sent);
            case FotaCtrlArgs.FOTA_UPDATE_VIA_BT_SUCCESS:
                return getString(R.string.fota_success);
            case FotaCtrlArgs.FOTA_UPDATE_DISCONNECT:
                return getString(R.string.fota_disconnect);
            case FotaCtrlArgs.FOTA_UPDATE_TIMEOUT:
                return getString(R.string.fota_timeout);
            default:
                return getString(R.string.fota_failed, result);
        }
    }
}
