package com.cytedor.bluetooth;

import android.os.Handler;

import com.mediatek.wearable.VxpControllerChangeListener;
import com.momock.util.Logger;

import java.util.List;

/**
 * Waits for the watch's answer to one operation (1 install, 2 uninstall, 3 uninstall all,
 * 4 delete, 5 app list), reports it to the caller's AppOperateResult on the handler, if one is
 * set, then calls onFinished. Answers to other operations are ignored.
 */
public abstract class VxpCtrlListener implements VxpControllerChangeListener {
    public static interface AppOperateResult {
        /** data: the app name, the failure code of an install, or the app list. */
        void onResult(int type, boolean success, Object data);
    }

    private final Handler handler;
    private final int type;
    private final AppOperateResult result;
    private boolean installFailed = false;
    private int failCode = 0;

    public VxpCtrlListener(Handler handler, int type, AppOperateResult result) {
        this.handler = handler;
        this.type = type;
        this.result = result;
    }

    protected abstract void onFinished(VxpCtrlListener current);

    /** Reports the failed install. */
    protected void onInstallFail(String appName) {
        report(false, failCode);
    }

    private void report(final boolean success, final Object data) {
        Logger.debug("vxp result type=" + type + ";success=" + success);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                result.onResult(type, success, data);
            }
        };
        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
        onFinished(this);
    }

    @Override
    public void notifyVxpInstallResult(String appName, boolean success, int code) {
        if (type != 1 || installFailed) {
            return;
        }
        if (success) {
            report(true, appName);
        } else {
            installFailed = true;
            failCode = code;
            onInstallFail(appName);
        }
    }

    @Override
    public void notifyVxpUninstallResult(String appName, boolean success) {
        if (type == 2) {
            report(success, appName);
        }
    }

    @Override
    public void notifyAllVxpUninstallResult(boolean success) {
        if (type == 3) {
            report(success, null);
        }
    }

    /** Also ends a failed install once the watch has deleted what was left of it. */
    @Override
    public void notifyVxpDeleteResult(String appName, boolean success) {
        if (type == 4) {
            report(success, appName);
        } else if (type == 1 && installFailed) {
            report(false, failCode);
        }
    }

    @Override
    public void notifyVxpAppList(List<String> appNames) {
        if (type == 5) {
            report(true, appNames);
        }
    }
}
