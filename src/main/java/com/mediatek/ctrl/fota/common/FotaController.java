/*
 * Bridges firmware-update traffic between the app and a remote device over the inherited
 * Controller transport. Outgoing requests are built as a FotaCommand header plus a payload and
 * passed to send, which swallows any exception from the base class. Incoming messages arrive in
 * onReceive and are filtered by their second space-separated token against the receiver tags set
 * up in the constructor. A fota_type message is decoded into a bit mask, and any other accepted
 * message goes as the full string to every registered IFotaControllerCallback. getInstance hands
 * out one shared object, so all callers share its callback set.
 */
package com.mediatek.ctrl.fota.common;

import android.text.TextUtils;
import android.util.Log;

import com.mediatek.wearable.Controller;

import java.util.HashSet;
import java.util.Iterator;

public class FotaController extends Controller {
    /**
     * Command codes accepted by sendFirmwareData; BEGIN, DATA and END are turned into the action
     * values 0, 1 and 2 held in the *_ERROR_CODE constants below.
     */
    public static final int BEGIN_CMD_CODE = 10;
    public static final int DATA_CMD_CODE = 11;
    /**
     * Bit values OR-ed together by handleFotaTypeReceived, one per flag character of the type
     * reply.
     */
    private static final int FLAG_BIT_16 = 16;
    private static final int FLAG_BIT_2 = 2;
    private static final int FLAG_BIT_4 = 4;
    private static final int FLAG_BIT_8 = 8;
    public static final int END_CMD_CODE = 12;

    public static final int BEGIN_ERROR_CODE = 0;
    public static final int DATA_ERROR_CODE = 1;
    public static final int END_ERROR_CODE = 2;

    private static final String UNRECOGNIZED_ERROR_CODE_MSG = "UnRecognized Error Code";
    private static final String UNRECOGNIZED_TYPE_MSG = "UnRecognized Type";

    /**
     * Each channel uses one tag as both sender and receiver, so each SENDER and RECEIVER pair
     * holds the same string.
     */
    public static final String VERSION_SENDER = "fota_bt_ver";
    public static final String VERSION_RECEIVER = "fota_bt_ver";
    public static final String FIRMWARE_DPACKAGE_SENDER = "fota_dpack";
    public static final String FIRMWARE_DPACKAGE_RECEIVER = "fota_dpack";
    public static final String FIRMWARE_UBIN_SENDER = "fota_ubin";
    public static final String FIRMWARE_UBIN_RECEIVER = "fota_ubin";
    public static final String FIRMWARE_FBIN_SENDER = "fota_fbin";
    public static final String FIRMWARE_FBIN_RECEIVER = "fota_fbin";
    public static final String FIRMWARE_ROCK_FOTA_SENDER = "fota_rock";
    public static final String FIRMWARE_ROCK_FOTA_RECEIVER = "fota_rock";
    public static final String FOTA_TYPE_STRING = "fota_type";

    /**
     * TYPE_DPACKAGE and VERSION_DIFF share the value 0; sendFirmwareData accepts types 0, 1, 4 and
     * 5, while sendGetVersionCmd accepts 0 to 5.
     */
    private static final int TYPE_DPACKAGE = 0;
    private static final int VERSION_DIFF = 0;
    private static final int FLAG_BIT_1 = 1;

    /**
     * Fixed ASCII payloads for query commands, so length() equals the number of bytes getBytes
     * produces for them.
     */
    private static final String CMD_GET_DIFF_VERSION = "getDiffVersion";
    private static final String CMD_GET_FBIN_VERSION = "getFBINVersion";
    private static final String CMD_GET_ROCK_VERSION = "getRockVersion";
    private static final String CMD_GET_TYPE = "getType";

    //find ubin version;
    private static final int VERSION_UBIN = 1;
    private static final String CMD_GET_UBIN_VERSION = "getUBINVersion";
    //find usb version;
    private static final int VERSION_USB = 2;
    /**
     * A second selector that sendGetVersionCmd maps to the same USB query as VERSION_USB.
     */
    private static final int VERSION_USB_ALT = 3;
    private static final String CMD_GET_USB_VERSION = "getUSBVersion";
    //find rock version
    private static final int VERSION_ROCK = 4;
    //FBIN
    private static final int VERSION_FBIN = 5;

    private static final String TAG = "[FOTA_UPDATE][FotaController]";

    private static FotaController instance;
    /**
     * Filled by register/unregister and walked by every notification method; as a HashSet it holds
     * each listener once and gives no delivery order.
     */
    private HashSet<IFotaControllerCallback> callbacks;

    /**
     * Private, so instances come only from getInstance. The tags added here are what onReceive
     * checks incoming messages against; replies on a tag missing from this set are dropped with an
     * error log.
     */
    private FotaController() {
        super(TAG, 9);
        HashSet<String> sReceiverTags = new HashSet<String>();
        sReceiverTags.add(VERSION_RECEIVER);
        sReceiverTags.add(FIRMWARE_DPACKAGE_RECEIVER);
        sReceiverTags.add(FIRMWARE_UBIN_RECEIVER);
        sReceiverTags.add(FOTA_TYPE_STRING);
        sReceiverTags.add(FIRMWARE_FBIN_RECEIVER);
        sReceiverTags.add(FIRMWARE_ROCK_FOTA_RECEIVER);
        super.setReceiverTags(sReceiverTags);

        this.callbacks = new HashSet<IFotaControllerCallback>();
    }

    /**
     * Decodes the fota_type reply into a bit mask and reports it to every callback. The reply must
     * split on single spaces into exactly five tokens, the fifth at least eight characters long;
     * anything else, including null or empty input, reports TYPE_DPACKAGE (0).
     */
    private void handleFotaTypeReceived(String reply) {
        Log.d(TAG, "[hanleFotaTypeReceived] fullString : " + reply);
        if (TextUtils.isEmpty(reply)) {
            Iterator<IFotaControllerCallback> iterator = this.callbacks.iterator();
            while(iterator.hasNext()) {
                iterator.next().onFotaTypeReceived(TYPE_DPACKAGE);
            }
        } else {
            String[] strs = reply.split(" ");
            Log.d(TAG, "[hanleFotaTypeReceived] strs length : " + strs.length);
            if (strs.length != 5) {
                Iterator<IFotaControllerCallback> it = this.callbacks.iterator();
                while(it.hasNext()) {
                    it.next().onFotaTypeReceived(TYPE_DPACKAGE);
                }
            } else if (TextUtils.isEmpty(strs[4]) || strs[4].length() < 8) {
                Iterator<IFotaControllerCallback> it = this.callbacks.iterator();
                while(it.hasNext()) {
                    it.next().onFotaTypeReceived(TYPE_DPACKAGE);
                }
            } else {
                // Characters 7 down to 3 map to bits 1, 2, 4, 8 and 16, characters 0 to 2 are
                // ignored, and only '1' sets a bit. Example: "00010011" sets bit 1 (index 7), bit
                // 2 (index 6) and bit 16 (index 3), giving 19.
                String str = strs[4];
                int retValue = 0;
                if (str.charAt(7) == '1') {
                    retValue |= FLAG_BIT_1;
                }

                if (str.charAt(6) == '1') {
                    retValue |= FLAG_BIT_2;
                }

                if (str.charAt(5) == '1') {
                    retValue |= FLAG_BIT_4;
                }

                if (str.charAt(4) == '1') {
                    retValue |= FLAG_BIT_8;
                }

                if (str.charAt(3) == '1') {
                    retValue |= FLAG_BIT_16;
                }

                Log.d(TAG, "[hanleFotaTypeReceived] retValue : " + retValue);
                Iterator<IFotaControllerCallback> it = this.callbacks.iterator();
                while(it.hasNext()) {
                    it.next().onFotaTypeReceived(retValue);
                }
            }
        }
    }

    /**
     * Lazily creates the shared controller on the first call and returns that same object
     * afterwards.
     */
    public static FotaController getInstance() {
        if (instance == null) {
            instance = new FotaController();
        }
        return instance;
    }

    @Override
    public void init() {
        super.init();
    }

    /**
     * Lets the base class handle the state first, then forwards the same value to each callback.
     */
    @Override
    public void onConnectionStateChange(int state) {
        super.onConnectionStateChange(state);
        Iterator<IFotaControllerCallback> it = this.callbacks.iterator();
        while(it.hasNext()) {
            it.next().onConnectionStateChange(state);
        }
    }

    /**
     * Forwards transfer progress from the base class to each callback unchanged.
     */
    @Override
    protected void onProgress(float progress) {
        Log.d(TAG, "onProgress back");
        Iterator<IFotaControllerCallback> it = this.callbacks.iterator();
        while(it.hasNext()) {
            it.next().onProgress(progress);
        }
    }

    /**
     * Decodes the bytes with the platform default charset and splits on single spaces; token 1 is
     * the tag. The tag lookup is case-sensitive, so only exact-case tags get past it. Messages
     * with another tag, or with no space at all, are logged and dropped.
     */
    @Override
    public void onReceive(byte[] data) {
        super.onReceive(data);
        String string = new String(data);
        String[] strs = string.split(" ");
        if (strs.length > 1 && getReceiverTags().contains(strs[1])) {
            Log.i(TAG, "[onReceive] command 1 = " + strs[1]);
            if (strs.length > 4) {
                Log.d(TAG, "[onReceive] command 4 : " + strs[4]);
            }
            if (strs[1].equalsIgnoreCase(FOTA_TYPE_STRING)) {
                this.handleFotaTypeReceived(string);
            } else {
                // Every accepted tag other than fota_type, such as version and firmware replies,
                // reaches callbacks as the whole undecoded message.
                Iterator<IFotaControllerCallback> it = this.callbacks.iterator();
                while(it.hasNext()) {
                    it.next().onReceivedCallback(string);
                }
            }
        } else {
            Log.e(TAG, "[onReceive] command not in the hash set");
        }
    }

    /**
     * A null callback is logged and ignored; registering a callback that is already registered has
     * no effect.
     */
    public void registerControllerCallback(IFotaControllerCallback callback) {
        if (callback == null) {
            Log.e(TAG, "[registerControllerCallback] callback is null");
        } else if (!this.callbacks.contains(callback)) {
            this.callbacks.add(callback);
        }
    }

    /**
     * Any exception from the base send is printed and swallowed, so callers of the send helpers
     * below never see a transport failure.
     */
    @Override
    public void send(String sender, byte[] data, boolean isValid, boolean success, int priority) {
        try {
            super.send(sender, data, isValid, success, priority);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one step of a firmware transfer: command picks BEGIN, DATA or END, and type picks the
     * image kind. An invalid command or type throws IllegalArgumentException before anything is
     * sent. payload must be non-null because its length goes into the header.
     */
    public void sendFirmwareData(int command, int type, byte[] payload) {
        Log.d(TAG, "[sendFirmwareData] which : " + command + ", type : " + type);
        if ((command != BEGIN_CMD_CODE) && (command != DATA_CMD_CODE) && (command != END_CMD_CODE)) {
            Log.e(TAG, "[sendFirmwareData] unknonw which");
            throw new IllegalArgumentException(UNRECOGNIZED_ERROR_CODE_MSG);
        }
        if ((type != TYPE_DPACKAGE) && (type != VERSION_UBIN) && (type != VERSION_FBIN) && (type != VERSION_ROCK)) {
            Log.e(TAG, "[sendFirmwareData] unknonw type");
            throw new IllegalArgumentException(UNRECOGNIZED_TYPE_MSG);
        }
        FotaCommand cmdObj = new FotaCommand();
        // The type selects one tag used as both sender and receiver; for example, VERSION_FBIN (5)
        // selects fota_fbin.
        if (type == TYPE_DPACKAGE) {
            cmdObj.setSender(FIRMWARE_DPACKAGE_SENDER);
            cmdObj.setReceiver(FIRMWARE_DPACKAGE_SENDER);
        } else if (type == VERSION_UBIN) {
            cmdObj.setSender(FIRMWARE_UBIN_SENDER);
            cmdObj.setReceiver(FIRMWARE_UBIN_SENDER);
        } else if (type == VERSION_FBIN) {
            cmdObj.setSender(FIRMWARE_FBIN_SENDER);
            cmdObj.setReceiver(FIRMWARE_FBIN_SENDER);
        } else if (type == VERSION_ROCK) {
            cmdObj.setSender(FIRMWARE_ROCK_FOTA_SENDER);
            cmdObj.setReceiver(FIRMWARE_ROCK_FOTA_SENDER);
        }

        // Maps the command code to the action: BEGIN 10 becomes 0, DATA 11 becomes 1 and END 12
        // becomes 2.
        if (command == BEGIN_CMD_CODE) {
            cmdObj.setAction(BEGIN_ERROR_CODE);
        } else if (command == DATA_CMD_CODE) {
            cmdObj.setAction(DATA_ERROR_CODE);
        } else if (command == END_CMD_CODE) {
            cmdObj.setAction(END_ERROR_CODE);
        }

        cmdObj.setOption(BEGIN_ERROR_CODE);
        cmdObj.setLength(payload.length);

        // Only DATA steps pass true as the success argument to send; BEGIN and END pass false.
        if (command == DATA_CMD_CODE) {
            send(cmdObj.toString(), payload, false, true, 0);
        } else {
            send(cmdObj.toString(), payload, false, false, 0);
        }
    }

    /**
     * Asks the remote for its update type by sending the getType payload on the fota_type tag; the
     * reply comes back through onReceive and handleFotaTypeReceived as onFotaTypeReceived.
     */
    public void sendFotaCheckCommand() {
        FotaCommand cmdObj = new FotaCommand();
        cmdObj.setSender(FOTA_TYPE_STRING);
        cmdObj.setReceiver(FOTA_TYPE_STRING);
        cmdObj.setAction(0);
        cmdObj.setOption(0);
        cmdObj.setLength(CMD_GET_TYPE.length());
        send(cmdObj.toString(), CMD_GET_TYPE.getBytes(), false, false, 0);
        Log.d(TAG, "[sendFotaCheckCommand] cmd : " + cmdObj.toString());
    }

    /**
     * Sends one version query on the fota_bt_ver tag; a which outside 0 to 5 throws
     * IllegalArgumentException. 0 sends getDiffVersion, 1 getUBINVersion, 2 and 3 getUSBVersion, 4
     * getRockVersion and 5 getFBINVersion. Replies arrive through onReceive as onReceivedCallback
     * strings.
     */
    public void sendGetVersionCmd(int which) {
        if ((which != VERSION_DIFF) && (which != VERSION_UBIN) && (which != VERSION_USB) && (which != VERSION_USB_ALT) && (which != VERSION_ROCK) && (which != VERSION_FBIN)) {
            Log.e(TAG, "[sendGetVersionCmd] un recongnized which");
            throw new IllegalArgumentException(UNRECOGNIZED_TYPE_MSG);
        }
        FotaCommand cmdObj = new FotaCommand();
        cmdObj.setSender(VERSION_SENDER);
        cmdObj.setReceiver(VERSION_RECEIVER);
        cmdObj.setAction(0);
        cmdObj.setOption(BEGIN_ERROR_CODE);

        if (which == VERSION_UBIN) {
            String cmd = CMD_GET_UBIN_VERSION;
            Log.d(TAG, "[sendGetVersionCmd] send ubin get version command : " + cmd);
            cmdObj.setLength(cmd.length());
            send(cmdObj.toString(), cmd.getBytes(), false, false, 0);
        } else if (which == VERSION_DIFF) {
            String cmd = CMD_GET_DIFF_VERSION;
            Log.d(TAG, "[sendGetVersionCmd] send get version command : " + cmd);
            cmdObj.setLength(cmd.length());
            send(cmdObj.toString(), cmd.getBytes(), false, false, 0);
        } else if ((which == VERSION_USB) || (which == VERSION_USB_ALT)) {
            String cmd = CMD_GET_USB_VERSION;
            Log.d(TAG, "[sendGetVersionCmd] send get version command : " + cmd);
            cmdObj.setLength(cmd.length());
            send(cmdObj.toString(), cmd.getBytes(), false, false, 0);
        } else if (which == VERSION_ROCK) {
            String cmd = CMD_GET_ROCK_VERSION;
            Log.d(TAG, "[sendGetVersionCmd] send get version command : " + cmd);
            cmdObj.setLength(cmd.length());
            send(cmdObj.toString(), cmd.getBytes(), false, false, 0);
        } else if (which == VERSION_FBIN) {
            String cmd = CMD_GET_FBIN_VERSION;
            Log.d(TAG, "[sendGetVersionCmd] send get version command : " + cmd);
            cmdObj.setLength(cmd.length());
            send(cmdObj.toString(), cmd.getBytes(), false, false, 0);
        } else {
            Log.e(TAG, "[sendGetVersionCmd] unknown which");
            return;
        }
        Log.d(TAG, "[sendGetVersionCmd] cmdObj : " + cmdObj.toString());
        Log.d(TAG, "[sendGetVersionCmd] send get version command end");
    }

    @Override
    public void tearDown() {
        super.tearDown();
    }

    /**
     * A null callback is logged and ignored; removing a callback that is not registered has no
     * effect.
     */
    public void unregisterControllerCallback(IFotaControllerCallback callback) {
        if (callback == null) {
            Log.e(TAG, "[registerControllerCallback] callback is null");
        } else if (this.callbacks.contains(callback)) {
            this.callbacks.remove(callback);
        }
    }
}
