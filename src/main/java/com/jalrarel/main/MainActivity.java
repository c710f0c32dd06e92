/*
 * Hosts the main preference screen of a companion app for a Bluetooth wearable. It builds the
 * preference tree from XML and wires the rows to the scan, notification, app list, about and
 * rename screens. Whole groups are hidden or restored depending on whether WearableManager holds a
 * remote device and which version that device reports. A WearableListener and a FotaController
 * callback, registered in onCreate and removed in onDestroy, keep the rows and the options menu in
 * step with the connection; a FOTA type with the rock bit adds a firmware menu item that picks a
 * file and passes its path to UpdateFirmwareActivity. At creation it also prompts for notification
 * access, copies a bundled speech engine APK into app storage and asks to install it when that
 * package is absent.
 */
package com.jalrarel.main;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mediatek.ctrl.fota.common.FotaController;
import com.mediatek.ctrl.fota.common.IFotaControllerCallback;
import com.mediatek.wearable.DeviceInfo;
import com.mediatek.wearable.DeviceNameListener;
import com.mediatek.wearable.WearableListener;
import com.mediatek.wearable.WearableManager;
import com.jalrarel.app.applist.ApplistActivity;
import com.jalrarel.app.fota.UpdateFirmwareActivity;
import com.jalrarel.app.notification.NotificationAppListActivity;
import com.jalrarel.bluetoothle.LocalPxpFmpController;
import com.jalrarel.kctets.btnotification.R;
import com.jalrarel.util.DailogUtils;
import com.jalrarel.util.HttpToService;
import com.jalrarel.util.NetWorkUtils;
import com.jalrarel.util.UTIL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Main Screen of Smart Device Manager:
 * Contains following features
 * 1. Preference Provide:
 *     1) Device info Preference: base on CustomPreference which display 
 *        device name and connect status.
 *     2) Find Me Preference: 
 *     3) Notification Preferenece;
 *     4) Application Preference;
 *     5) PXP&Alert Preference;
 *     6) About Preference;
 *     7) Scan Preference: Scane and connecte remoted deivce.
 *     8) Change Name Preference.
 * 2. Menu item to open AboutActivity.
 *
 */
public class MainActivity extends PreferenceActivity {
    private static final String TAG = "AppManager/MainActivity";

    /**
     * Device info row. Its click opens scan, connects or disconnects; it also supplies the current
     * name for the rename dialog and is updated with the name the device confirms.
     */
    private CustomPreference mAppInfoPreference;
    private FindMePreference mFindMePreference;
    private Preference mNotificationPreference;
    private Preference mApplicationPreference;
    private PxpAlertSwitchPreference mPxpAlertPreference;
    private Preference mAboutPreference;
    private Preference mScanPreference;
    private Preference mChangeNamePreference;
    /**
     * Last device-info or rename dialog shown. onConnectChange dismisses it when the state moves
     * from 3 to 5, so it does not outlive the connection it was opened for.
     */
    private AlertDialog mCurDialog;
    /**
     * One toast built in onCreate and reused by the application and rename rows whenever
     * WearableManager reports the device unavailable.
     */
    private Toast mToast = null;
    /**
     * Set whenever the groups are emptied for lack of a remote device. updateMainActivity reads it
     * to know it must re-add every row once a device appears, and clears it afterwards.
     */
    private boolean mNeedUpdatePreference = false;
    /**
     * Raised by onFotaTypeReceived and cleared on state 5; onPrepareOptionsMenu reads it to decide
     * whether the firmware item is offered.
     */
    private boolean mIsSupportRockFota = false;
    /**
     * Starts as "YES", is replaced by the stored preference in onCreate and becomes "NO" once a
     * prompt is answered. onStart only starts the HTTP update check when it equals "NO".
     */
    private String isInitialApply = "YES";
    /**
     * Static, so its value is shared by every instance and survives recreation of this activity;
     * onStart skips the update check while it is false.
     */
    public static boolean isUpDateFlag = true;

    /**
     * Keys for isFastDoubleClick; each selects its own last-click timestamp, so different rows do
     * not throttle each other.
     */
    private static final int TYPE_DEVICEINFO = 0;
    private static final int TYPE_CHANGENAME = 1;
    private static final int TYPE_SCAN = 2;
    private static final int TYPE_SWITCH = 3;

    private static final String FOTA_TAG = "[FOTA_UPDATE][MainActivity]";
    private static final String HOTKNOT_TAG = "[HotKnot]";
    public static final String HOTKNOT_EXTRA = "com.mediatek.hotknot.extra.DATA";

    private static final boolean BTD = false;

    /**
     * Item id for the firmware entry that onPrepareOptionsMenu adds and onOptionsItemSelected
     * answers with a file picker.
     */
    private static final int MENU_ITEM_ROCK_FOTA = (Menu.FIRST + 0);
    /**
     * Shared static intents launched directly from the prompts to open the system notification
     * listener and accessibility settings.
     */
    public static final Intent NOTIFICATION_LISTENER_INTENT = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    public static final Intent ACCESSIBILITY_INTENT = new Intent("android.settings.ACCESSIBILITY_SETTINGS");

    public Context mContext;
    /**
     * Handler bound to the thread that creates the activity. A message with what == 1 shows the
     * new-version update dialog through DailogUtils; every other code is ignored.
     */
    public Handler myHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    		case 1:
    			DailogUtils.doNewVersionUpdate(MainActivity.this);
    			break;
    		default:
    			break;
    		}
    	};
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[wearable][MainActivity] onCreate begin");
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        mContext = this;
        // Built once here so repeated taps on disconnected rows reuse the same toast instead of
        // stacking new ones.
        mToast = Toast.makeText(this, R.string.no_connect, Toast.LENGTH_LONG);

        LocalPxpFmpController.initPxpFmpFunctions(mContext);

        // Judge app is first start or not.
        try {
            // If reading the stored flag throws, the default "YES" is written instead, so the next
            // launch finds a value.
            isInitialApply = UTIL.readPre(mContext, "mtk", "isInitialApply");
        } catch (Exception e) {
            UTIL.savePre(mContext, "mtk", "isInitialApply", isInitialApply);
        }

        mAppInfoPreference = (CustomPreference) findPreference("app_info");
        // Click on the device row picks an action from the current link: with no remote device it
        // opens the scan screen; with one that is unavailable it connects; otherwise it
        // disconnects.
        Preference.OnPreferenceClickListener listenerDeviceConnReq = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BluetoothDevice bt = WearableManager.getInstance().getRemoteDevice();
                if (bt == null) {
                    Intent intent = new Intent(MainActivity.this, DeviceScanActivity.class);
                    startActivity(intent);
                } else if (!WearableManager.getInstance().isAvailable()) {
                    WearableManager.getInstance().connect();
                } else {
                    if (WearableManager.getInstance().isAvailable()) {
                        WearableManager.getInstance().disconnect();
                    }
                }
                return true;
            }
        };
        mAppInfoPreference.setOnPreferenceClickListener(listenerDeviceConnReq);

        mFindMePreference = (FindMePreference) findPreference("find_me");
        
        mNotificationPreference = findPreference("btnotification");
        Preference.OnPreferenceClickListener listenerNotification = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(MainActivity.this,NotificationAppListActivity.class);
                startActivity(intent);
                return true;
            }
        };
        mNotificationPreference.setOnPreferenceClickListener(listenerNotification);
        
        mApplicationPreference = findPreference("applications");
        // The app list needs a live device and a finished app-config write in MainService. Each
        // missing condition is reported with its own toast, and the list opens only when both
        // hold.
        Preference.OnPreferenceClickListener listenerApp = new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                    if (!WearableManager.getInstance().isAvailable()){
                        mToast.show();
                    } else {
                        MainService.getInstance();
                        if (!MainService.getWriteAppConfigStatus()) {
                            Toast.makeText(MainActivity.this, getString(R.string.write_config_not_done), Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(MainActivity.this, ApplistActivity.class);
                            startActivity(intent);
                        }
                    }
                    return true;
                }
            };
            mApplicationPreference.setOnPreferenceClickListener(listenerApp);

        mPxpAlertPreference = (PxpAlertSwitchPreference) findPreference("alert_set_preference");
        mAboutPreference = findPreference("about");
        Preference.OnPreferenceClickListener listenerAbout = new Preference.OnPreferenceClickListener()// launches about page
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(intent);
                return true;
            }
        };
        mAboutPreference.setOnPreferenceClickListener(listenerAbout);

        mScanPreference = findPreference("scan");
        // Scan is refused while a link exists or is forming, because DeviceScanActivity would pick
        // a new device over it. Returning false leaves the row unhandled.
        Preference.OnPreferenceClickListener listenerScan = new Preference.OnPreferenceClickListener()// launches Device Scan Activity
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A repeat tap within 800 ms is swallowed but still reported as handled.
                if (isFastDoubleClick(TYPE_SCAN)) {
                    Log.d(TAG, "isFastDoubleClick TYPE_SCAN return");
                    return true;
                }

                BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
                // Scanning needs the adapter on, so the user is asked to switch Bluetooth on and
                // nothing is launched.
                if (!blueAdapter.isEnabled()) {
                    Toast.makeText(mContext, R.string.pls_switch_bt_on, Toast.LENGTH_SHORT).show();
                    return false;
                }

                // Connecting, available, or state 6 all block scanning with a "cannot scan" toast.
                if (WearableManager.getInstance().isConnecting() ||
                        WearableManager.getInstance().isAvailable() ||
                        WearableManager.getInstance().getConnectState() == 6) {
                    Toast.makeText(mContext, R.string.cannot_scan, Toast.LENGTH_SHORT).show();
                    return false;
                }
                Intent intent = new Intent(MainActivity.this, DeviceScanActivity.class);
                startActivity(intent);
                return true;
            }
        };
        mScanPreference.setOnPreferenceClickListener(listenerScan);

        mChangeNamePreference = findPreference("changename");
        Preference.OnPreferenceClickListener listenerChangeName = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Throttled like scan. Renaming also needs an available device, since the new name
                // is sent to it.
                if (isFastDoubleClick(TYPE_CHANGENAME)) {
                    Log.d(TAG, "isFastDoubleClick TYPE_CHANGENAME return");
                    return true;
                }
                if (!WearableManager.getInstance().isAvailable()){
                    mToast.show();
                } else {
                    showChangeNameDialog();
                }
                return true;
            }
        };
        mChangeNamePreference.setOnPreferenceClickListener(listenerChangeName);

        // Below API 18 notification access is checked through MainService's receiver and the user
        // is sent to accessibility settings. From 18 on, the secure notification listener list is
        // read and the listener settings page is offered. In both cases the application notice
        // dialog is built first.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion < 18) {
            if (!MainService.isNotificationReceiverActived()) {
                showApplicationNotice();
                showAccessibilityPrompt();
            }
        } else {
            if (!isNotificationListenerActived()) {
                showApplicationNotice();
                showNotificationListenerPrompt();
            }
        }
    

        // With no remote device, the app group is emptied, both titles are blanked and the find-me
        // row is dropped. mNeedUpdatePreference lets updateMainActivity rebuild them later.
        PreferenceGroup appgroup = (PreferenceGroup) findPreference("setting_base");
        PreferenceGroup connectionGroup = (PreferenceGroup) findPreference("connetion_status");
        BluetoothDevice remoteDevices = WearableManager.getInstance().getRemoteDevice();
        if (remoteDevices == null) {
           mNeedUpdatePreference = true;
           appgroup.removeAll();
           appgroup.setTitle("");
           connectionGroup.setTitle("");
           connectionGroup.removePreference(mFindMePreference);
        }

        // Registered before handleIntent so a connect started from the intent is already reported
        // to this screen.
        WearableManager.getInstance().registerWearableListener(mWearableListener);

        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        final int width = mDisplayMetrics.widthPixels;
        final int height = mDisplayMetrics.heightPixels;
        // Screen size in pixels is stored in Utils for other screens to read.
        Utils.setCurrHeight(height);
        Utils.setCurrWidth(width);

        // connect to intent to create remote BT connection
        handleIntent(getIntent());

        // Find-me and PXP alert rows are removed on API levels below 18, matching the checks in
        // updateMainActivity.
        if (Build.VERSION.SDK_INT < 18) {
            connectionGroup.removePreference(mFindMePreference);
            appgroup.removePreference(mPxpAlertPreference);
        }

        // The rename row is kept only for remote device versions of 310 or more;
        // updateMainActivity applies the same threshold.
        if (WearableManager.getInstance().getRemoteDeviceVersion() < 310) {
            appgroup.removePreference(mChangeNamePreference);
        }

        // The callback must be registered before the check command is sent, or the FOTA type reply
        // would find no listener.
        FotaController.getInstance().registerControllerCallback(mFotaCallback);
        if (WearableManager.getInstance().isAvailable()) {
            sendFotaCheckCommand();

        }

        // Installs the speech engine from the APK bundled in assets. The file is written under
        // getFilesDir() and is passed to the installer by name through ApkProvider.
        String speechengine="/speechengine.apk";
        // The app's own files folder, which no other app can write before the install reads it.
        String pacStr=getFilesDir() + speechengine;
        File tempfile=new File(pacStr);
        // No copy on disk yet: it is always copied, and installation is requested only if the
        // package is not installed and the copy succeeded.
        if (!tempfile.exists()){
        	boolean copied=copyApkFromAssets(this,"speechengine.apk",pacStr);
        	boolean isInstall=checkInstall("com.baidu.android.speechengine");
        	if (!isInstall) {
        		if (copied) {
        			installAPK("speechengine.apk");
        		}
        	}else{
        		Log.e(TAG,"============apk 已经安装");
        	}
        }else{
        	// A copy already exists: it is rewritten from assets and installed only when the
        	// package is missing; nothing is copied when the package is present.
        	boolean isInstall=checkInstall("com.baidu.android.speechengine");
        	if (!isInstall) {
        		if (copyApkFromAssets(this,"speechengine.apk",pacStr)) {
        			installAPK("speechengine.apk");
        		}
        	}
        	Log.e(TAG,"============apk 已经存在");
        }
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// The server check runs only while isUpDateFlag is set, a network is connected and the
    	// first-run prompt has been answered. isInitialApply holds the value read in onCreate,
    	// unless the accessibility prompt updated it.
    	if (isUpDateFlag) {
    		if (NetWorkUtils.isConnect(this)){                   
    			if (isInitialApply.equals("NO")) {
    				new HttpToService(this).start();
    			}
    		}
    	}
    }

    protected void onResume() {
        super.onResume();
        // Refreshes the PXP alert switch each time the screen returns, since the setting may have
        // changed on another screen.
        if (mPxpAlertPreference != null) {
            mPxpAlertPreference.updatePreference();
        }
    };

    protected void onDestroy() {
        Log.d(TAG, "[wearable][MainActivity] onDestroy begin");
        // Unregisters the wearable listener, releases listeners held by the two custom rows, and
        // unregisters the FOTA callback, mirroring what onCreate set up.
        WearableManager.getInstance().unregisterWearableListener(mWearableListener);
        if (mFindMePreference != null) {
            mFindMePreference.releaseListeners();
        }

        if (mAppInfoPreference != null) {
            mAppInfoPreference.releaseListeners();
        }
        FotaController.getInstance().unregisterControllerCallback(mFotaCallback);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every prepare, so the firmware item appears and
        // disappears as mIsSupportRockFota changes after invalidateOptionsMenu.
        menu.clear();
        if (mIsSupportRockFota) {
            menu.add(0, MENU_ITEM_ROCK_FOTA, 0, R.string.firmware);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.menu_item_smart_device_manager:
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                 break;
            case MENU_ITEM_ROCK_FOTA:
                // Opens a picker for any file type; request code 200 is the only one
                // onActivityResult acts on.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 200);
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(FOTA_TAG, "[onActivityResult] requestCode : " + requestCode + ", resultCode : " + resultCode);
        // A picked file is turned into a filesystem path and handed to UpdateFirmwareActivity with
        // the path extra and a firmware_way value. Every other request code or result goes
        // straight to super.
        if (resultCode == RESULT_OK && requestCode == 200) {
            Uri uri = data.getData();
            Log.d(FOTA_TAG, "[onActivityResult] data extra : " + data.getStringExtra("data"));
            Log.d(FOTA_TAG, "[onActivityResult] uri : " + uri);
            String path = getFilePath(uri);
            if (path != null) {
                Log.d(FOTA_TAG, "[onActivityResult] path : " + path);
                Intent i = new Intent(this, UpdateFirmwareActivity.class);
                i.putExtra("firmware_way", 65792);
                i.putExtra(UpdateFirmwareActivity.EXTRA_PATH, path);
                startActivity(i);
            } else {
                Log.e(FOTA_TAG, "[onActivityResult] file path is null");
                // When no path can be resolved it returns without calling super, so only the log
                // records the failure.
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getFilePath(Uri uri) {
        if (uri == null) {
            Log.e(FOTA_TAG, "[getFilePath] uri is null");
            return null;
        }
        String fileName = null;
        String scheme = uri.getScheme();
        // Content URIs are resolved by querying the media DATA column and reading the first row. A
        // null cursor, an empty result or any exception yields null, and the cursor is closed in
        // every case.
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            String[] projection = {MediaStore.Files.FileColumns.DATA};
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, projection, null, null, null);
                if (cursor == null) {
                    Log.e(FOTA_TAG, "[getFilePath] cursor is null");
                    return null;
                }
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                if (cursor.moveToFirst()) {
                    fileName = cursor.getString(columnIndex);
                } else {
                    Log.d(FOTA_TAG, "[getFilePath] cursor move to first failed");
                }
            } catch(Exception e) {
                Log.e(FOTA_TAG, "[getFilePath] Exception happen : " + e.getLocalizedMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            // File URIs carry the path directly; any other scheme gives null.
            fileName = uri.getPath();
        } else {
            fileName = null;
        }
        return fileName;
    }

    /**
     * Displays a prompt asking the user to enable the notification listener.
     */
    private void showNotificationListenerPrompt() {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.notificationlistener_prompt_title);
         builder.setMessage(R.string.notificationlistener_prompt_content);
         builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
                 // Either answer stores "NO" in preferences but does not change the field, so
                 // onStart in this instance still sees the value read at creation.
                 UTIL.savePre(mContext, "mtk", "isInitialApply", "NO");
                }
         });
         builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
                 startActivity(NOTIFICATION_LISTENER_INTENT);
                 UTIL.savePre(mContext, "mtk", "isInitialApply", "NO");
                }
             });
        // Show dialog
        builder.create().show();
    }

    /**
     * Displays a prompt asking the user to enable the accessibility service.
     */
    private void showAccessibilityPrompt() {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.accessibility_prompt_title);
         builder.setMessage(R.string.accessibility_prompt_content);
         builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
                }
         });
         builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
                 startActivity(ACCESSIBILITY_INTENT);
                 // Unlike the notification prompt, only the OK button here records "NO", and it
                 // updates the field as well as the stored preference.
                 isInitialApply = "NO";
                 UTIL.savePre(mContext, "mtk", "isInitialApply", isInitialApply);
                }
         });
        // Show dialog
        builder.create().show();
    }

    public void handleIntent(Intent intent) {
        Log.d(HOTKNOT_TAG, "[handleIntent] begin");
        // A HotKnot intent carries the target device's Bluetooth address as raw bytes; they are
        // converted to text and used to start a connection.
        if (intent != null && intent.hasExtra(HOTKNOT_EXTRA)) {
            byte[] extraByte = intent.getByteArrayExtra(HOTKNOT_EXTRA);
            String targetAddress = convertToAddress(extraByte);
            Log.d(HOTKNOT_TAG, "[onStartCommand] targetAddress = " + targetAddress);
            autoConnectDevice(targetAddress);
        }
    }

    private void autoConnectDevice(String address) {
        Log.d(HOTKNOT_TAG, "[autoConnectDevice] begin");
        BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
        // check valid BT address or not
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.d(HOTKNOT_TAG, "[autoConnectDevice] invalid BT address");
            return;
        }
        Boolean isBTOn = blueAdapter.isEnabled();
        if (!isBTOn) {
            Log.d(HOTKNOT_TAG, "[autoConnectDevice] BT is off");
            Toast.makeText(getApplicationContext(), R.string.pls_switch_bt_on, Toast.LENGTH_LONG).show();
        } else if (WearableManager.getInstance().isConnecting() || WearableManager.getInstance().isAvailable()) {
            BluetoothDevice tempDev = WearableManager.getInstance().getRemoteDevice();
            String str = tempDev.getName();
            Log.d(HOTKNOT_TAG, "[autoConnectDevice] Connected -> " + str);
        } else {
            // Otherwise the address becomes the remote device and a connection is started through
            // WearableManager.
            BluetoothDevice remoteDevice = blueAdapter.getRemoteDevice(address);
            WearableManager.getInstance().setRemoteDevice(remoteDevice);
            Log.d(HOTKNOT_TAG, "[autoConnectDevice] connectToRemoteDevice");
            WearableManager.getInstance().connect();
        }
    }

    /**
     * Formats bytes as upper-case hex pairs joined by colons. For example {0x00, 0x1A, (byte)
     * 0xF3} gives "00:1A:F3". A null or empty array gives "".
     */
    private String convertToAddress(byte[] byteArray) {
        String address = "";
        if (byteArray == null) {
            return address;
        }
        for (int i = 0; i < byteArray.length; i++) {
            // Formatter's %X treats a negative byte as unsigned, so (byte) 0xF3 becomes "F3";
            // values below 0x10 come out as one digit and are padded to two.
            String tempStr = String.format("%X", byteArray[i]);
            if (tempStr.length() == 1) {
                tempStr = "0" + tempStr;
            }
            address += tempStr;
            if (i != byteArray.length - 1) {
                address += ":";
            }
        }
        return address;
    }

    public boolean isNotificationListenerActived() {
        // The secure setting lists enabled notification listener components as flattened component
        // names; access counts as granted when this app's NotificationReceiver18 appears anywhere
        // in it.
        String notificationIds = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        Boolean isOpen = notificationIds != null && notificationIds.contains("com.jalrarel.kctets.btnotification/com.jalrarel.app.notification.NotificationReceiver18");
        return isOpen;
    }

    private WearableListener mWearableListener = new WearableListener() {
        @Override
        public void onModeSwitch(int mode) {
        }

        @Override
        public void onDeviceScan(BluetoothDevice device) {
        }

        @Override
        public void onDeviceChange(BluetoothDevice device) {
            // The refresh is posted to the UI thread because it changes the preference tree.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMainActivity();
                }
            });
        }

        @Override
        public void onConnectChange(int oldState, int newState) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMainActivity();
                }
            });

            // Dismissal is wrapped in try because the window may already be gone; a failure is
            // only logged.
            if (oldState == 3 && newState == 5) {
                if (mCurDialog != null && mCurDialog.isShowing()) {
                    try {
                        Log.d(TAG, "mCurDialog.dismiss begin");
                        mCurDialog.dismiss();
                    } catch (Exception e) {
                        Log.d(TAG, "mCurDialog.dismiss Exception");
                    }
                }
            }

            // On state 3 the FOTA type is queried again, so the firmware menu item reflects the
            // newly connected device.
            if (newState == 3) {
                Log.d(TAG, "[onConnectChange] state connected, do check fota type");
                sendFotaCheckCommand();
            }

            // On state 5 rock FOTA support is dropped and the menu rebuilt, hiding the firmware
            // item.
            if (newState == 5) {
                mIsSupportRockFota = false;
                invalidateOptionsMenu();
            }
        }

        // Keeps the rows in step with the device. With no device it empties the groups as onCreate
        // does; when a device appears after that, it restores the titles and re-adds every row,
        // subject to the API 18 and version 310 rules.
        private void updateMainActivity() {
            PreferenceGroup appgroup = (PreferenceGroup) findPreference("setting_base");
            PreferenceGroup connectionGroup = (PreferenceGroup) findPreference("connetion_status");
            BluetoothDevice remoteDevices = WearableManager.getInstance().getRemoteDevice();
            if (remoteDevices == null) {
               mNeedUpdatePreference = true;
               appgroup.removeAll();
               appgroup.setTitle("");
               connectionGroup.setTitle("");
               connectionGroup.removePreference(mFindMePreference);
              } else {
                // A full rebuild is needed only after the groups were emptied; the flag is cleared
                // first so a later change does not add the rows twice.
                if (mNeedUpdatePreference) {
                    mNeedUpdatePreference = false;
                    appgroup.setTitle(R.string.smart_accessory_application);
                    connectionGroup.setTitle(R.string.device);
                    appgroup.addPreference(mNotificationPreference);

                    if (Build.VERSION.SDK_INT >= 18) {
                        connectionGroup.addPreference(mFindMePreference);
                        appgroup.addPreference(mPxpAlertPreference);
                    } else {
                        connectionGroup.removePreference(mFindMePreference);
                        appgroup.removePreference(mPxpAlertPreference);
                    }
                    appgroup.addPreference(mAboutPreference);
                    appgroup.addPreference(mScanPreference);
                    appgroup.addPreference(mApplicationPreference);
                    if (WearableManager.getInstance().getRemoteDeviceVersion() >= 310) {
                        appgroup.addPreference(mChangeNamePreference);
                    } else {
                        appgroup.removePreference(mChangeNamePreference);
                    }
                } else {
                    // With the groups intact only the rename row can change, following the device
                    // version as the device or its details change.
                    if (WearableManager.getInstance().getRemoteDeviceVersion() < 310) {
                        appgroup.removePreference(mChangeNamePreference);
                    } else if (WearableManager.getInstance().getRemoteDeviceVersion() >= 310) {
                        appgroup.addPreference(mChangeNamePreference);
                    }
                }
            }
        }
    };

    /**
     * Timestamps start at construction, so a first tap within 800 ms of the activity being created
     * is also treated as a double click.
     */
    private long mDeviceInfoClickTime = System.currentTimeMillis();
    private long mChangeNameClickTime = System.currentTimeMillis();
    private long mScanClickTime = System.currentTimeMillis();
    private long mSwitchClickTime = System.currentTimeMillis();
    /**
     * Compares the time since the last tap of the same type with 800 ms and stores the new time
     * even when the tap is rejected, so steady rapid tapping keeps being refused. An unknown type
     * leaves diff at 0 and returns false.
     */
    private boolean isFastDoubleClick(int type) {
        long diff = 0;
        long now = System.currentTimeMillis();

        if (type == TYPE_DEVICEINFO) {
            diff = now - mDeviceInfoClickTime;
            mDeviceInfoClickTime = now;
        } else if (type == TYPE_CHANGENAME) {
            diff = now - mChangeNameClickTime;
            mChangeNameClickTime = now;
        } else if (type == TYPE_SCAN) {
            diff = now - mScanClickTime;
            mScanClickTime = now;
        } else if (type == TYPE_SWITCH) {
            diff = now - mSwitchClickTime;
            mSwitchClickTime = now;
        }

        long MIN_CLICK_DELAY_TIME = 800;
        boolean isDoubleClick = false;
        // Example: previous tap at 10,000 ms and this one at 10,500 gives diff 500, which is below
        // 800 and above 0, so true. At 10,900 diff is 900, so false. A diff of 0 within the same
        // millisecond is not counted.
        if (MIN_CLICK_DELAY_TIME > diff && diff > 0) {
            isDoubleClick = true;
        }
        return isDoubleClick;
    }

    /**
     * Shows a device's details in an OK-only dialog and stores it in mCurDialog so a disconnect
     * can close it; a null DeviceInfo shows nothing.
     */
    private void showDeviceInfoDialog(DeviceInfo deviceInfo) {
        Log.d(TAG, "showDeviceInfoDialog begin");
        if (deviceInfo == null) {
            Log.d(TAG, "showDeviceInfoDialog return");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.device_info);
        builder.setMessage(deviceInfo.displayString());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // Touching outside does not close it; only the button or a disconnect does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        mCurDialog = dialog;
    }

    /**
     * Pre-fills the field with the name from the device info row and sends the edited text to the
     * device. The row is updated only later, in DeviceNameListenerImpl, when the device reports
     * the name back.
     */
    private void showChangeNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        View textEntryView = LayoutInflater.from(builder.getContext()).inflate(
                R.layout.change_name_dialog, null);
        final EditText contentSelector = (EditText) textEntryView.findViewById(R.id.content_selector);
        final String curName = mAppInfoPreference.getCurrentName();
        contentSelector.setText(curName);
        // The cursor is placed after the last character; with a null name it goes to 0.
        contentSelector.setSelection(curName != null ? curName.length() : 0);
        builder.setTitle(R.string.change_name);
        builder.setView(textEntryView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DeviceNameListenerImpl listener = new DeviceNameListenerImpl();
                String newName = contentSelector.getText().toString();
                // Sending the unchanged name is skipped. The dialog still closes, since
                // AlertDialog buttons dismiss it after the click.
                if (newName != null && newName.equals(curName)) {
                    Log.d(TAG, "showChangeNameDialog same name");
                    return;
                }
                WearableManager.getInstance().modifyDeviceName(newName, listener);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        mCurDialog = dialog;
    }

    /**
     * Receives the name reported after modifyDeviceName and applies it on the UI thread.
     */
    private class DeviceNameListenerImpl implements DeviceNameListener {
        @Override
        public void notifyDeviceName(final String name) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty or null name is ignored. Otherwise the row shows and saves it, and
                    // other components are told through the DEVICE_NAME_CHANGED broadcast.
                    if (!TextUtils.isEmpty(name)) {
                        Log.d(TAG, "notifyDeviceName name = " + name);
                        mAppInfoPreference.setDeviceName(name);
                        mAppInfoPreference.saveDeviceName(name);
                        // notify that the device name has changed
                        Intent intent = new Intent();
                        intent.setAction("com.jalrarel.bluetoothle.action.DEVICE_NAME_CHANGED_ACTION");
                        sendBroadcast(intent);
                    }
                }
            });
        }
    }

    /**
     * Builds two parallel arrays from the receivers that handle ACTION_MEDIA_BUTTON. Slot 0 holds
     * "" with the "none" label and each receiver follows with its package name and app label; two
     * receivers give arrays of length 3.
     */
    private void configureMusicControl() {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
        CharSequence[] entryValues = new CharSequence[receivers.size() + 1];
        CharSequence[] vals = new CharSequence[receivers.size() + 1];
        entryValues[0] = "";
        vals[0] = getString(R.string.none);
        for (int i = 0; i < receivers.size(); i++) {
            ResolveInfo ri = receivers.get(i);
            entryValues[i + 1] = ri.activityInfo.packageName;
            vals[i + 1] = ri.activityInfo.applicationInfo.loadLabel(pm).toString();
        }
    }

    /**
     * Asks the device for its FOTA type; the answer arrives in mFotaCallback.onFotaTypeReceived.
     */
    private void sendFotaCheckCommand() {
        FotaController.getInstance().sendFotaCheckCommand();
    }

    /**
     * Receives FOTA replies from FotaController. Only the type and connection state are used here;
     * progress and raw strings are ignored.
     */
    private IFotaControllerCallback mFotaCallback = new IFotaControllerCallback() {

        @Override
        public void onFotaTypeReceived(int type) {
            Log.e(FOTA_TAG, "fota tyoe received=" + type);
            // bit 0x10 marks support for rock FOTA
            if ((type & 0x10) == 0x10) {
                MainActivity.this.mIsSupportRockFota = true;
            }
            // The menu is rebuilt after every type reply; without the bit the flag keeps its
            // previous value.
            invalidateOptionsMenu();
        }

        @Override
        public void onConnectionStateChange(int state) {
            // State 5 drops rock FOTA support; no menu rebuild is requested here, unlike
            // onConnectChange.
            if (state == 5) {
                MainActivity.this.mIsSupportRockFota = false;
            }
        }

        @Override
        public void onProgress(float progress) {}

        @Override
        public void onReceivedCallback(String fullString) {}
    };
    
    /**
     * Copies an asset to path, replacing any existing file, and reports success. On an IOException
     * both streams are closed and the partial file is deleted, so a false result leaves no file
     * behind.
     */
    private boolean copyApkFromAssets(Context context, String fileName, String path) {  
    	InputStream inputStream = null;
    	OutputStream outputStream = null;
    	File file = new File(path);
    	try {  
			inputStream = getAssets().open(fileName);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();  
            outputStream = new FileOutputStream(file);  
            byte[] buffer = new byte[1024];  
            int length = 0;  
            // Reads in 1024-byte chunks until read returns 0 or -1, writing exactly the bytes each
            // read returned.
            while((length=inputStream.read(buffer))>0) {  
                    outputStream.write(buffer, 0, length);  
            }  
            outputStream.flush();  
            outputStream.close();  
            inputStream.close();  
            return true;
        } catch (IOException e) {  
        	e.printStackTrace();
        	try {
        		if (inputStream != null) {
        			inputStream.close();
        		}
        		if (outputStream != null) {
        			outputStream.close();
        		}
        	} catch (IOException closeError) {
        		closeError.printStackTrace();
        	}
        	file.delete();
        	return false;
        }  
    }
    
    /**
     * Opens the system installer for the named APK through a ApkProvider URI, granting read access
     * so the installer can open it. Request code 1 is not handled by onActivityResult, so the
     * outcome only reaches super.
     */
    protected void installAPK(String apkname) {
        Intent intent= new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(ApkProvider.uriFor(apkname), "application/vnd.android.package-archive");  
        MainActivity.this.startActivityForResult(intent, 1);  
    }
    
    /**
     * A package counts as installed only when the PackageManager knows it and it declares at least
     * one activity; an unknown package is logged and gives false.
     */
    protected boolean checkInstall(String packageName) {
        boolean haveInstalled=false;     
        // 获取指定程序的包信息
        PackageManager pm = getPackageManager();
        try {
        	PackageInfo info = pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
        	if(info!=null){   
        	if(info.activities.length>0){  
        		haveInstalled=true;
        	}
        	}
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        return haveInstalled;   
    }
    
    /**
     * Introduces the notification feature; OK opens the app list for notifications, while Cancel
     * only closes the dialog.
     */
    private void showApplicationNotice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_notice);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(MainActivity.this,NotificationAppListActivity.class));
            }
        });
        builder.create().show();
    }
}
