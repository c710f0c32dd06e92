/*
 * Lists the watch's installed apps and lets the user uninstall one by tapping it or install a .vxp
 * file picked through the menu. Before each operation the code checks the wearable connection,
 * turns off MainService's write-app-config status, and hands VxpInstallHelper the shared mResult,
 * whose callback turns that status back on. An app list fills the adapter. A successful install or
 * uninstall requests the list again, and a failure shows a toast with the operation's data.
 */
package com.jalrarel.app.applist;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cytedor.bluetooth.VxpCtrlListener;
import com.cytedor.bluetooth.VxpInstallHelper;
import com.jalrarel.kctets.btnotification.R;
import com.jalrarel.main.MainService;
import com.mediatek.wearable.WearableManager;

import java.io.File;
import java.util.List;

/**
 * The watch's apps: picking one uninstalls it, the menu installs a picked .vxp file.
 */
public class ApplistActivity extends ListActivity {
    private static final int REQUEST_PICK_VXP = 1;
    private VxpInstallHelper mHelper;
    private ArrayAdapter<String> mAdapter;

    private final VxpCtrlListener.AppOperateResult mResult = new VxpCtrlListener.AppOperateResult() {
        @SuppressWarnings("unchecked")
        public void onResult(int type, boolean success, Object data) {
            // Turned back on for every result, success or failure, undoing what connected()
            // switched off.
            MainService.setWriteAppConfigStatus(true);
            if (type == 5) {
                mAdapter.clear();
                mAdapter.addAll((List<String>) data);
            } else if (success) {
                refresh();
            } else {
                // data is the app name for an uninstall and the failure code for an install, so
                // the message shows one or the other.
                Toast.makeText(ApplistActivity.this, getString(R.string.app_operation_failed, data),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        setListAdapter(mAdapter);
        mHelper = new VxpInstallHelper(new Handler());
        refresh();
    }

    /**
     * When connected, this also turns MainService's write-app-config status off, and only mResult
     * turns it back on, so it is called just before starting a helper operation.
     */
    private boolean connected() {
        if (!WearableManager.getInstance().isAvailable()) {
            Toast.makeText(this, R.string.no_connect, Toast.LENGTH_LONG).show();
            return false;
        }
        MainService.setWriteAppConfigStatus(false);
        return true;
    }

    private void refresh() {
        if (connected()) {
            mHelper.getAppList(mResult);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final String app = mAdapter.getItem(position);
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.uninstall_app, app))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (connected()) {
                            mHelper.unInstallApp(app, mResult);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, REQUEST_PICK_VXP, 0, R.string.install_app);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        startActivityForResult(pick, REQUEST_PICK_VXP);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_VXP && resultCode == RESULT_OK && data.getData() != null && connected()) {
            // The picked URI's path is used as a file path, and the file name without a trailing
            // ".vxp" becomes the app name; for example, "/sdcard/clock.vxp" gives "clock".
            File file = new File(data.getData().getPath());
            String name = file.getName().replaceFirst("\\.vxp$", "");
            mHelper.installApp(name, VxpInstallHelper.SMARTWATCH_VXP_TYPE_NORMAL, file, mResult);
        }
    }
}
