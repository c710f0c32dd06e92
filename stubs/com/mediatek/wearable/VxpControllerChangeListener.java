/* Stand-in for the vendor wearable SDK: the watch's answers to the watch-app (VXP) commands. */
package com.mediatek.wearable;

import java.util.List;

public interface VxpControllerChangeListener {
    void notifyVxpInstallResult(String appName, boolean success, int code);

    void notifyVxpUninstallResult(String appName, boolean success);

    void notifyAllVxpUninstallResult(boolean success);

    void notifyVxpDeleteResult(String appName, boolean success);

    void notifyVxpAppList(List<String> appNames);
}
