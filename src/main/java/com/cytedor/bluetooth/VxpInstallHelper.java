/*
 * Sends app operations to a connected watch through VxpInstallController: install, uninstall,
 * uninstall all, delete and list. Before each request it registers a new VxpCtrlListener that
 * carries the caller's AppOperateResult, the Handler and a type number for the operation. The
 * listener is therefore in place before the controller answers. Each listener removes itself from
 * the controller in onFinished. clearAllListener empties the controller's whole listener set.
 */
package com.cytedor.bluetooth;

import android.os.Handler;

import com.mediatek.wearable.VxpControllerChangeListener;
import com.mediatek.wearable.VxpInstallController;
import com.mediatek.wearable.WearableManager;
import com.momock.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;

public class VxpInstallHelper {
	public static final int SMARTWATCH_VXP_TYPE_NORMAL = 1;
    public static final int SMARTWATCH_VXP_TYPE_TINY = 2;
    
    private Handler uiTask = null;
    private static VxpInstallHelper vxpHelper = null;
    
    public VxpInstallHelper(Handler uiTask)
    {
    	this.uiTask = uiTask;
    }
    
    /**
     * Each call adds one more listener to the controller's set. It stays there until its own
     * onFinished removes it or clearAllListener runs.
     */
    private VxpCtrlListener setCtrlListener(int type, VxpCtrlListener.AppOperateResult result)
    {
    	VxpCtrlListener vxpListener = new VxpCtrlListener(uiTask, type, result) {
			@Override
			protected void onFinished(VxpCtrlListener current) {
				Logger.info("clear ctrl listener");	
				// This removal pairs with the addListener below, so finished listeners do not pile
				// up in the controller's set.
				VxpInstallController.removeListener(current);
			}

			@Override
			protected void onInstallFail(String appName) {
				int version = WearableManager.getInstance().getRemoteDeviceVersion();
				Logger.debug("remote dev ver=" + version);
				// Remote versions below 0x136 use the base failure handling. Newer devices instead
				// get a delete request for the app that failed to install.
				if (version < 0x136)
					super.onInstallFail(appName);
				else
					VxpInstallController.getInstance().sendVxpDelete(appName);
			}
    	};
    	VxpInstallController.addListener(vxpListener);    	
    	Logger.debug("new ctrl listener set, type=" + type);
    	
    	return vxpListener;
    }	
    
	public void installApp(String appName, int appType, File appFile, VxpCtrlListener.AppOperateResult result) {
		Logger.debug("install=" + appName + ";type=" + appType);
		// The listener is registered before the file is read, so a read or send failure can still
		// be reported through it.
		VxpCtrlListener vcl = setCtrlListener(1, result);
		
		try {
			FileInputStream fileInput = new FileInputStream(appFile);
			byte[] vxpBuffer = new byte[fileInput.available()];
			fileInput.read(vxpBuffer);
			fileInput.close();
			VxpInstallController.getInstance().sendVxpInstall(appName, vxpBuffer,
					appType);
		} catch (Exception e) {
			Logger.info("facing error in begin");
			// Any exception while reading the file or sending it reports a failed install with
			// code -1000 through the listener created above.
			vcl.notifyVxpInstallResult(null, false, -1000);
		}
	}
	
    public void unInstallApp(String appName, VxpCtrlListener.AppOperateResult result) {
    	Logger.debug("uninstall=" + appName);
    	setCtrlListener(2, result);
        VxpInstallController.getInstance().sendVxpUnInstall(appName);
    }
    
    public void unInstallAllApp(String appName, VxpCtrlListener.AppOperateResult result) {
    	Logger.info("uninstall all");
    	setCtrlListener(3, result);
        VxpInstallController.getInstance().sendAllVxpUninstall();
    }
    
    public void deleteAppFile(String appName, VxpCtrlListener.AppOperateResult result) {
    	Logger.debug("delete app=" + appName);
    	setCtrlListener(4, result);
        VxpInstallController.getInstance().sendVxpDelete(appName);
    }    

    public void getAppList(VxpCtrlListener.AppOperateResult result) {
    	Logger.info("get app list");
    	setCtrlListener(5, result);
    	VxpInstallController.getInstance().sendGetAllVxpInfo();
    }    
    
    /**
     * This is static and not tied to one helper, so it removes every controller listener,
     * including those added by other helper instances.
     */
    public static void clearAllListener() {
    	Logger.debug("clear all listener");
    	HashSet<VxpControllerChangeListener> ls = VxpInstallController.getListeners();
    	for (VxpControllerChangeListener l : ls) {
    		VxpInstallController.removeListener(l);
    	}
    }
}
