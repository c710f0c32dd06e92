/*
 * Tests the text commands FotaController exchanges with StandInWatch. In each recorded command,
 * the command name appears twice, followed by two numeric fields, the payload length and the
 * payload; "getType" counts 7 characters and "getUBINVersion" 14. Replies sent by the watch to a
 * registered callback are turned into integer fota types, and argument combinations the controller
 * rejects throw IllegalArgumentException.
 */
package com.mediatek.ctrl.fota.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mediatek.wearable.StandInWatch;
import com.mediatek.wearable.WearableManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Watch;

@RunWith(RobolectricTestRunner.class)
public class FotaControllerTest {
    /**
     * Only onFotaTypeReceived records anything; the other callbacks are left empty.
     */
    private final List<Integer> types = new ArrayList<Integer>();
    private final IFotaControllerCallback callback = new IFotaControllerCallback() {
        public void onConnectionStateChange(int state) {
        }

        public void onReceivedCallback(String command) {
        }

        public void onProgress(float progress) {
        }

        public void onFotaTypeReceived(int type) {
            types.add(type);
        }
    };

    @Test
    public void fotaTypeReplyReachesCallbackAsFlags() {
        // The controller is added to the manager so that watch messages are routed to it, and the
        // callback is registered after the watch connects.
        WearableManager.getInstance().addController(FotaController.getInstance());
        StandInWatch watch = Watch.connect();
        FotaController.getInstance().registerControllerCallback(callback);

        FotaController.getInstance().sendFotaCheckCommand();
        assertEquals("fota_type fota_type 0 0 7 getType", watch.received().get(0));

        // Read as binary, "00010011" gives 16+2+1 = 19; a reply missing one field and a four-digit
        // value each give 0.
        watch.send("fota_type fota_type 0 0 00010011");
        watch.send("fota_type fota_type 0 00010011");
        watch.send("fota_type fota_type 0 0 0001");
        assertEquals(List.of(19, 0, 0), types);
    }

    @Test
    public void firmwareAndVersionCommandsCarryHeaderAndPayload() {
        StandInWatch watch = Watch.connect();
        // "abc" is sent with length 3; the version command sent after it is recorded second, in
        // call order.
        FotaController.getInstance().sendFirmwareData(FotaController.DATA_CMD_CODE, 4, "abc".getBytes());
        FotaController.getInstance().sendGetVersionCmd(1);
        assertEquals(List.of("fota_rock fota_rock 1 0 3 abc", "fota_bt_ver fota_bt_ver 0 0 14 getUBINVersion"),
                watch.received());

        // Each of these argument combinations must be rejected before anything is sent.
        assertThrows(() -> FotaController.getInstance().sendFirmwareData(13, 4, new byte[1]));
        assertThrows(() -> FotaController.getInstance().sendFirmwareData(10, 2, new byte[1]));
        assertThrows(() -> FotaController.getInstance().sendGetVersionCmd(6));
    }

    /**
     * Passes only when an IllegalArgumentException is thrown; any other exception propagates, and
     * a normal return fails the test.
     */
    private static void assertThrows(Runnable r) {
        try {
            r.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        assertTrue("no IllegalArgumentException", false);
    }
}
