/*
 * Stand-in for the vendor wearable SDK's watch-app (VXP) commands: each command goes to the
 * connected StandInWatch, which works on its app table and answers every listener.
 */
package com.mediatek.wearable;

import java.util.HashSet;

public class VxpInstallController {
    private static VxpInstallController instance;
    private static final HashSet<VxpControllerChangeListener> listeners = new HashSet<VxpControllerChangeListener>();

    public static synchronized VxpInstallController getInstance() {
        if (instance == null) {
            instance = new VxpInstallController();
        }
        return instance;
    }

    public static synchronized void addListener(VxpControllerChangeListener l) {
        listeners.add(l);
    }

    public static synchronized void removeListener(VxpControllerChangeListener l) {
        listeners.remove(l);
    }

    /** A copy, so a listener may remove itself while it is told. */
    public static synchronized HashSet<VxpControllerChangeListener> getListeners() {
        return new HashSet<VxpControllerChangeListener>(listeners);
    }

    private StandInWatch watch(String command, String app, byte[] data) {
        WearableManager link = WearableManager.getInstance();
        if (!link.isAvailable()) {
            return null;
        }
        link.transmit("vxp vxp " + command + " " + app + " " + data.length + " ", data);
        return link.getWatch();
    }

    public void sendVxpInstall(String app, byte[] data, int type) {
        StandInWatch w = watch("install", app, data);
        if (w != null) {
            int code = w.install(app, data);
            for (VxpControllerChangeListener l : getListeners()) {
                l.notifyVxpInstallResult(app, code == 0, code);
            }
        }
    }

    public void sendVxpUnInstall(String app) {
        StandInWatch w = watch("uninstall", app, new byte[0]);
        if (w != null) {
            boolean ok = w.uninstall(app);
            for (VxpControllerChangeListener l : getListeners()) {
                l.notifyVxpUninstallResult(app, ok);
            }
        }
    }

    public void sendAllVxpUninstall() {
        StandInWatch w = watch("uninstall_all", null, new byte[0]);
        if (w != null) {
            w.uninstallAll();
            for (VxpControllerChangeListener l : getListeners()) {
                l.notifyAllVxpUninstallResult(true);
            }
        }
    }

    public void sendVxpDelete(String app) {
        StandInWatch w = watch("delete", app, new byte[0]);
        if (w != null) {
            w.uninstall(app);
            for (VxpControllerChangeListener l : getListeners()) {
                l.notifyVxpDeleteResult(app, true);
            }
        }
    }

    public void sendGetAllVxpInfo() {
        StandInWatch w = watch("list", null, new byte[0]);
        if (w != null) {
            for (VxpControllerChangeListener l : getListeners()) {
                l.notifyVxpAppList(w.apps());
            }
        }
    }
}
