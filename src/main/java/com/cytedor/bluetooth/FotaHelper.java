/*
 * Runs firmware-over-Bluetooth work as a queue of FotaCtrlArgs tasks in which only the head task
 * is started. Each task's onFinished hands it back to startNextTask, which removes it and starts
 * the next one. sendFotaData queues two tasks: one streams the file in 5 KiB chunks between begin
 * and end commands, and the other waits for the device's update result. getVersionInfo queues a
 * version query and also refreshes the device-info map. A task that ends with a disconnect result
 * empties the whole queue.
 */
package com.cytedor.bluetooth;

import android.os.Handler;

import com.mediatek.ctrl.fota.common.FotaController;
import com.mediatek.wearable.DeviceInfo;
import com.mediatek.wearable.DeviceInfoListener;
import com.mediatek.wearable.WearableManager;
import com.momock.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FotaHelper {
    /**
     * Payload of the end command, sent after the data chunks.
     */
    private final byte[] END_BYTES = "BTpush".getBytes();
    /**
     * Chunk size of 5120 bytes. It sets both the chunk count sent in the begin command and the
     * read buffer size.
     */
    private final int BYTES_PER_SEND_ACTION = 5 * 1024;
    /**
     * Index 0 is the running task. startNextTask tells adding from finishing by whether the task
     * is already in the list, so each task is present at most once.
     */
    private ArrayList<FotaCtrlArgs> taskList;

    public FotaHelper(Handler uiHandler) {
        FotaCtrlArgs.setUiTask(uiHandler);
        taskList = new ArrayList<FotaCtrlArgs>();
        customDevInfo = new HashMap<String, String>();
    }

    /**
     * Ceiling division: 12000 bytes gives 2 full chunks with remainder 1760, so 3. 10240 gives
     * exactly 2, and 0 gives 0.
     */
    private int calcDataCmdLength(long dataLen) {
        long remainder = dataLen % BYTES_PER_SEND_ACTION;
        int max = (int) (dataLen / BYTES_PER_SEND_ACTION);
        if (remainder != 0) {
            max++;
        }
        Logger.debug("[sendDataViaBt] remainder=" + remainder + ";max=" + max);
        return max;
    }

    /**
     * The two tasks are queued in this order, so the wait for the update result starts only after
     * the send task finishes. Both report to the same callback.
     */
    public void sendFotaData(File sendFile, FotaCtrlArgs.IFotaCallback callback) {
        FotaCtrlArgs fca = new FotaCtrlArgs("fota_rock", callback, sendFile) {
            @Override
            protected int onStartCmd(FotaCtrlArgs src, String type, Object data) {
                Logger.info("send fota data start");
                boolean sendError = false;
                InputStream dataStream = null;
                try {
                    File sendFile = ((File) data);
                    dataStream = new FileInputStream(sendFile);
                    byte[] buffer = new byte[BYTES_PER_SEND_ACTION];
                    int rockLen = 0;
                    int dataCmdMax = calcDataCmdLength(sendFile.length());
                    // The count is set before registering, so progress is counted per chunk.
                    // Unless the file is empty, this also keeps start from arming a timeout for
                    // this task.
                    src.setCmdLength(dataCmdMax);
                    FotaController.getInstance().registerControllerCallback(src);

                    // send header cmd
                    Logger.info("[sendDataViaBt] send cmd head");
                    // The begin command carries the chunk count as text, then a data command is
                    // sent once per chunk, then the end command carries the end marker.
                    sendFwData(FotaController.BEGIN_CMD_CODE, String.valueOf(dataCmdMax).getBytes());

                    // send data cmd
                    Logger.info("[sendDataViaBt] begin to send data");
                    // Each read is copied into an array holding exactly the bytes read, so a final
                    // partial read is sent at its own length.
                    while ((rockLen = dataStream.read(buffer)) > 0) {
                        byte[] byteToSend = new byte[rockLen];
                        System.arraycopy(buffer, 0, byteToSend, 0, rockLen);

                        sendFwData(FotaController.DATA_CMD_CODE, byteToSend);
                    }
                    Logger.info("[sendDataViaBt] send data ended");
                    return 0;
                } catch (Exception ex) {
                    Logger.error(ex);
                    sendError = true;
                } finally {
                    if (dataStream != null) {
                        try {
                            dataStream.close();
                        } catch (IOException ex) {
                            Logger.error(ex);
                        }
                    }
                    // send end cmd
                    sendFwData(FotaController.END_CMD_CODE, END_BYTES);
                    if (sendError) {
                        Logger.info("send fail");
                        return FotaCtrlArgs.FOTA_UPDATE_VIA_BT_TRIGGER_FAILED;
                    }
                }
                return 0;
            }

            @Override
            protected void onFinished(FotaCtrlArgs src) {
                FotaController.getInstance().unregisterControllerCallback(src);
                startNextTask(src);
            }

            @Override
            public void onFotaTypeReceived(int type) {
            }
        };
        startNextTask(fca);

        // This task registers and sends nothing. It completes when the controller's reply arrives,
        // or when the timeout fires, which is armed if a UI handler was set because no chunk count
        // is given.
        FotaCtrlArgs fcaUpdate = new FotaCtrlArgs("fota_rock", callback, null) {
            @Override
            protected int onStartCmd(FotaCtrlArgs src, String type, Object data) {
                Logger.info("wait update start");
                FotaController.getInstance().registerControllerCallback(src);
                return 0;
            }

            @Override
            protected void onFinished(FotaCtrlArgs src) {
                FotaController.getInstance().unregisterControllerCallback(src);
                startNextTask(src);
            }

            @Override
            public void onFotaTypeReceived(int type) {
            }
        };
        startNextTask(fcaUpdate);
    }

    private void sendFwData(int cmdCode, byte[] data) {
        FotaController.getInstance().sendFirmwareData(cmdCode, 4, data);
    }

    public void cancelSendFotaData() {
        Iterator<FotaCtrlArgs> iter = taskList.iterator();
        while (iter.hasNext()) {
            FotaCtrlArgs fca = iter.next();
            // Only the firmware send's queued "fota_rock" tasks are removed; "fota_bt_ver" tasks
            // and the running head, which ends by its own reply, timeout or disconnect, stay.
            if (fca.checkCmdType("fota_rock") && fca != taskList.get(0)) {
                Logger.info("cancel send fota dp file");
                FotaController.getInstance().unregisterControllerCallback(fca);
                iter.remove();
            }
        }
    }

    /**
     * The device-info map is cleared first and filled only when notifyDeviceInfo is called. This
     * is separate from the queued version task.
     */
    public void getVersionInfo(FotaCtrlArgs.IFotaCallback callback) {
        genDevInfo();
        FotaCtrlArgs fcaUpdate = new FotaCtrlArgs("fota_bt_ver", callback, null) {
            @Override
            protected int onStartCmd(FotaCtrlArgs src, String type, Object data) {
                Logger.info("get version info start");
                FotaController.getInstance().registerControllerCallback(src);
                FotaController.getInstance().sendGetVersionCmd(4);
                return 0;
            }

            @Override
            protected void onFinished(FotaCtrlArgs src) {
                FotaController.getInstance().unregisterControllerCallback(src);
                startNextTask(src);
            }

            @Override
            public void onFotaTypeReceived(int type) {
            }
        };
        startNextTask(fcaUpdate);
    }

    /**
     * Holds device details as strings. genDevInfo fills it, and getCustomDevInfo returns this same
     * map object.
     */
    private HashMap<String, String> customDevInfo = null;

    public HashMap<String, String> getCustomDevInfo(){
        return customDevInfo;
    }

    private void genDevInfo() {
        customDevInfo.clear();
        WearableManager wm = WearableManager.getInstance();
        if (wm != null) {
            wm.getDeviceInfo(new DeviceInfoListener() {

                @Override
                public void notifyDeviceInfo(DeviceInfo info) {
                    if (info != null) {
                        setCustomDevInfo("supportGPS", info.isSupportGPS());
                        setCustomDevInfo("supportGSM", info.isSupportGSM());
                        setCustomDevInfo("version", info.getVersion());
                        setCustomDevInfo("TemperatureSensor", info.getTemperatureSensor());
                        setCustomDevInfo("model", info.getModel());
                        setCustomDevInfo("maxMemory", info.getMaxMemory());
                        setCustomDevInfo("magneticSensor", info.getMagneticSensor());
                        setCustomDevInfo("lcdHeight", info.getLcdHeight());
                        setCustomDevInfo("lcdWidth", info.getLcdWidth());
                        setCustomDevInfo("HumiditySensor", info.getHumiditySensor());
                        setCustomDevInfo("HRSensor", info.getHRSensor());
                        setCustomDevInfo("GyroSensor", info.getGyroSensor());
                        setCustomDevInfo("GSensor", info.getGSensor());
                        setCustomDevInfo("brand", info.getBrand());
                    }
                }
            });
        }

    }

    /**
     * Non-string values become text; for example, a Boolean true becomes "true". Null or empty
     * values add no entry, so any key may be absent.
     */
    private void setCustomDevInfo(String key, Object val) {
        String infoVal = null;
        if (val instanceof String) {
            infoVal = (String) val;
        } else if (val != null) {
            infoVal = String.valueOf(val);
        }

        if (infoVal != null && !infoVal.isEmpty()) {
            customDevInfo.put(key, infoVal);
        }
    }

    /**
     * Serves as both enqueue and completion. A task not yet in the list is appended, and it is
     * started only if it became the head. A task already present is finishing, so it is removed.
     * Example: with [send, wait], the send task's finish removes it and starts wait.
     */
    private void startNextTask(FotaCtrlArgs src) {
        if (!taskList.contains(src)) {
            taskList.add(src);
            Logger.info("add to list");
            if (taskList.size() == 1) {
                Logger.info("task start");
                src.start();
            }
        } else {
            taskList.remove(src);
            // A task ended by the disconnect path gives every queued task the connection-lost
            // notice, and the queue is dropped.
            if (src.getResult() == FotaCtrlArgs.FOTA_UPDATE_DISCONNECT) {
                Logger.info("bt error, cancel all task");
                for (FotaCtrlArgs fca : taskList) {
                    fca.onConnectionStateChange(5);
                }
                taskList.clear();
                return;
            }

            if (!taskList.isEmpty()) {
                Logger.info("start next task");
                taskList.get(0).start();
            } else {
                Logger.info("task list is empty");
            }
        }

    }
}
