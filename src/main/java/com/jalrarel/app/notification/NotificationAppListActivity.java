/*
 * Lists every installed application by its label with a check box. mPackages is filled in the same
 * order as the labels, so a row position is also an index into mPackages. Rows start checked
 * unless the package is in BlockList, and each tap stores that row's new state through setBlocked.
 */
package com.jalrarel.app.notification;

import android.app.ListActivity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's apps, each with a check: unchecked apps are on the BlockList.
 */
public class NotificationAppListActivity extends ListActivity {
    private final List<String> mPackages = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<String> labels = new ArrayList<String>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            mPackages.add(info.packageName);
            labels.add(info.loadLabel(pm).toString());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        ListView list = getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < mPackages.size(); i++) {
            // Checked means allowed, so a row is checked exactly when its package is not in the
            // block list.
            list.setItemChecked(i, !BlockList.getInstance().getBlockList().contains(mPackages.get(i)));
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // ListView toggles the row before calling onListItemClick, so a row that is now unchecked
        // was just turned off and its package gets blocked.
        BlockList.getInstance().setBlocked(mPackages.get(position), !l.isItemChecked(position));
    }
}
