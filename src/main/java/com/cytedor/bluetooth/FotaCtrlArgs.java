/*
 * Represents one queued firmware-over-Bluetooth command. start calls the subclass's onStartCmd,
 * and from then on the controller's progress, reply and connection-state callbacks drive the
 * command to its finish. cmdFinished records that a finish has been claimed, so later replies,
 * progress and disconnects are ignored. setFinished stores the result, tells the user callback,
 * and then calls onFinished so the owner can run its next task. When a UI handler has been set,
 * callback work is posted to it; otherwise it runs on the calling thread.
 */
package com.cytedor.bluetooth;

import android.os.Handler;

import com.mediatek.ctrl.fota.common.IFotaControllerCallback;
import com.momock.util.Logger;

public abstract class FotaCtrlArgs implements IFotaControllerCallback {
    /**
     * These two negative results are set locally when the wait times out or the link drops. They
     * reach onResult in the same way as the device's codes.
     */
    public static final int FOTA_UPDATE_TIMEOUT = -100;
    public static final int FOTA_UPDATE_DISCONNECT = -101;
    public final static int FOTA_SEND_VIA_BT_SUCCESS = 2; // send bt data succeed
    public final static int FOTA_UPDATE_VIA_BT_SUCCESS = 3; // update succeed
    public final static int FOTA_UPDATE_VIA_BT_COMMON_ERROR = -1; // common error
    public final static int FOTA_UPDATE_VIA_BT_WRITE_FILE_FAILED = -2; // write file error so that send data failed
    public final static int FOTA_UPDATE_VIA_BT_DISK_FULL = -3; // disk full so that cannot write file so send failed
    public final static int FOTA_UPDATE_VIA_BT_DATA_TRANSFER_ERROR = -4; // data transfer error
    public final static int FOTA_UPDATE_VIA_BT_TRIGGER_FAILED = -5; // bt send fota data succeed but fota is not triggered
    public final static int FOTA_UPDATE_VIA_BT_FAILED = -6; // update failed
    public static interface IFotaCallback{
        void onProcess(int process);
        void onResult(int result, String recv);
    }
    /**
     * The timeout lasts 300000 ms. It is armed only when a handler is set and no chunk count has
     * been given.
     */
    private final int UPDATE_TIMEOUT_MS = 300000;//5mins
    private IFotaCallback callback = null;
    private String cmdType = null;
    private Object cmdData = null;
    private int cmdNos = 0;
    private int cmdNosFinished = 0;
    private int curProgress = 0;
    private boolean cmdFinished = false;
    private Runnable timeout = null;
    private int cmdResult;
    /**
     * Shared by every task. setUiTask sets it, and it is used to post callbacks and the timeout.
     */
    private static Handler handler = null;

    public static void setUiTask(Handler uiHandler) {
        handler = uiHandler;
    }
    public FotaCtrlArgs(String sCmdType, IFotaCallback sCallback, Object sCmdData) {
        callback = sCallback;
        cmdType = sCmdType;
        cmdData = sCmdData;
        cmdNos = 0;
        cmdNosFinished = 0;
        curProgress = 0;
        cmdFinished = false;
        timeout = null;
    }

    /**
     * A negative return from onStartCmd finishes the task at once with that code. Otherwise the
     * timeout is armed, which sendTimeoutSet skips for tasks that set a chunk count inside
     * onStartCmd.
     */
    public void start() {
        Logger.info("start fota ctrl session");
        final int startResult = onStartCmd(this, cmdType, cmdData);
        if (startResult < 0) {
            cmdResult = startResult;
            cmdFinished = true;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    setFinished(cmdResult, null);
                }
            };
            if (handler != null) {
                handler.post(r);
            } else {
                r.run();
            }
        } else {
            sendTimeoutSet();
        }
    }
    protected abstract int onStartCmd(FotaCtrlArgs task, String type, Object data);
    protected abstract void onFinished(FotaCtrlArgs task);

    @Override
    public void onConnectionStateChange(int state) {
        // state 5: connection lost
        if (state == 5 && cmdFinished == false && cmdNos > 0) {
            Logger.info("do net lost callback");
            cmdFinished = true;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    setFinished(FOTA_UPDATE_DISCONNECT, null);
                }
            };
            if (handler != null) {
                handler.post(r);
            } else {
                r.run();
            }
        }
    }
    @Override
    public void onProgress(float progress) {
        // With several chunks, each progress value of 1.0 counts one finished chunk; for example,
        // 3 of 7 chunks gives 3*100/7 = 42 by integer division. With a single chunk the raw
        // fraction is used, so 0.5 gives 50. The result is capped at 100.
        if (cmdNos >= 1 && cmdFinished == false) {
            int percent = 0;
            if (cmdNos > 1) {
                if (progress == 1.0) {
                    cmdNosFinished++;
                }
                percent = (cmdNosFinished * 100) / cmdNos;
            } else {
                percent = (int) (progress * 100);
            }
            curProgress = (percent <= 100) ? percent : 100;
            Logger.debug("progress = " + progress + "[" + cmdNosFinished + "/" + cmdNos + "]");
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.onProcess(curProgress);
                }
            };
            if (handler != null) {
                handler.post(r);
            } else {
                r.run();
            }
        }
    }

    @Override
    public void onReceivedCallback(final String recv) {
        if (cmdFinished == false) {
            cmdFinished = true;
            // The timeout is cancelled before parsing, so it cannot finish this task a second
            // time.
            sendTimeoutCancel();

            Logger.debug("on recv=" + recv);
            // cmdResult is stored now and read when the posted runnable runs.
            cmdResult = parseResult(recv);

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    setFinished(cmdResult, recv);
                }
            };
            if (handler != null) {
                handler.post(r);
            } else {
                r.run();
            }
        }
    }

    public boolean isFinished() {
        return cmdFinished;
    }

    public void setCmdLength(int len) {
        cmdNos = len;
    }

    public boolean checkCmdType(String str) {
        return cmdType.equals(str);
    }

    public int getResult() {
        return cmdResult;
    }

    private void sendTimeoutSet() {
        if (handler != null && cmdNos == 0) {
            Logger.info("set timeout timer");
            timeout = new Runnable() {
                @Override
                public void run() {
                    cmdFinished = true;
                    setFinished(FOTA_UPDATE_TIMEOUT, null);
                }
            };
            handler.postDelayed(timeout, UPDATE_TIMEOUT_MS);
        }
    }

    private void sendTimeoutCancel() {
        if (timeout != null && handler != null) {
            Logger.info("cancel timeout timer");
            handler.removeCallbacks(timeout);
        }
    }

    /**
     * Reads the fifth space-separated field as the result, so "a b c d 3" gives 3. A non-numeric
     * field gives 1. Null, empty, or fewer than five fields leave -1; the short case passes
     * through the general catch.
     */
    private int parseResult(String rawData) {
        int ret = -1;
        if (rawData != null && rawData.length() > 0) {
            try {
                String[] commands = rawData.split(" ");
                if (commands[4] != null) {
                    ret = Integer.valueOf(commands[4]);
                    Logger.debug("commands result=" + ret);
                }
            } catch (NumberFormatException nfEx) {
                ret = 1;
            } catch (Exception ex) {
                Logger.error("fail to parse recv, ex=" + ex.getMessage());
            }
        }
        return ret;
    }

    /**
     * onFinished is called last, so the owner's next task starts only after the user callback has
     * seen the result.
     */
    private void setFinished(final int result, String rawData) {
        cmdResult = result;
        callback.onResult(result, rawData);
        Logger.debug("finish at:"+ cmdResult);
        onFinished(this);
    }
}
