/*
 * Robolectric tests for FotaHelper against a watch from Watch.connect: sending a firmware file in
 * chunks, reading version info, cancelling, disconnecting mid-update and failing to start. The
 * shared callback only records progress values and result codes, which the tests compare with what
 * the watch received.
 */
package com.cytedor.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.mediatek.ctrl.fota.common.FotaController;
import com.mediatek.wearable.StandInWatch;
import com.mediatek.wearable.WearableManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Watch;

@RunWith(RobolectricTestRunner.class)
public class FotaHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Integer> progress = new ArrayList<Integer>();
    private final List<Integer> results = new ArrayList<Integer>();
    private final FotaCtrlArgs.IFotaCallback callback = new FotaCtrlArgs.IFotaCallback() {
        public void onProcess(int p) {
            progress.add(p);
        }

        public void onResult(int result, String recv) {
            results.add(result);
        }
    };

    @Test
    public void sendFotaDataSendsChunksAndReportsWatchResult() throws Exception {
        WearableManager.getInstance().addController(FotaController.getInstance());
        StandInWatch watch = Watch.connect();
        File file = tmp.newFile("fw.bin");
        // 12000 bytes split as 5120, 5120 and 1760 (12000 − 10240). The watch therefore gets a
        // start frame, three data frames and the closing "BTpush" frame, five in all, with three
        // progress reports ending at 100.
        Files.write(file.toPath(), new byte[12000]);

        new FotaHelper(new Handler(Looper.getMainLooper())).sendFotaData(file, callback);
        Watch.await(() -> progress.size() == 3);
        List<String> sent = watch.received();
        assertEquals(5, sent.size());
        assertTrue(sent.get(0).startsWith("fota_rock fota_rock 0 0 1 3"));
        assertTrue(sent.get(1).startsWith("fota_rock fota_rock 1 0 5120 "));
        assertTrue(sent.get(3).startsWith("fota_rock fota_rock 1 0 1760 "));
        assertEquals("fota_rock fota_rock 2 0 6 BTpush", sent.get(4));
        assertEquals(100, (int) progress.get(2));

        // Watch reply 2 maps to the send-success result and reply 3 to the update-success result.
        watch.send("fota_rock fota_rock 0 0 2");
        Watch.await(() -> results.size() == 1);
        watch.send("fota_rock fota_rock 0 0 3");
        Watch.await(() -> results.size() == 2);
        assertEquals(List.of(FotaCtrlArgs.FOTA_SEND_VIA_BT_SUCCESS, FotaCtrlArgs.FOTA_UPDATE_VIA_BT_SUCCESS), results);
    }

    @Test
    public void disconnectEndsTheUpdateAndVersionInfoComesFromTheWatch() throws Exception {
        WearableManager.getInstance().addController(FotaController.getInstance());
        StandInWatch watch = Watch.connect();
        File file = tmp.newFile("fw.bin");
        Files.write(file.toPath(), new byte[100]);
        FotaHelper helper = new FotaHelper(new Handler(Looper.getMainLooper()));

        helper.getVersionInfo(callback);
        // The device info is checked right after getVersionInfo, before the watch sends its reply.
        assertEquals("SW-1", helper.getCustomDevInfo().get("model"));
        assertEquals("240", helper.getCustomDevInfo().get("lcdWidth"));
        assertEquals("fota_bt_ver fota_bt_ver 0 0 14 getRockVersion", watch.received().get(0));
        helper.sendFotaData(file, callback);
        // Cancelled before any data goes out, so the version request stays the only frame the
        // watch received.
        helper.cancelSendFotaData();
        watch.send("fota_bt_ver fota_bt_ver 0 0 W320");
        Watch.await(() -> results.size() == 1);
        assertEquals(1, watch.received().size());

        helper.sendFotaData(file, callback);
        // A disconnect mid-update ends with FOTA_UPDATE_DISCONNECT, and the watch's late reply 2
        // adds no further result.
        WearableManager.getInstance().disconnect();
        watch.send("fota_rock fota_rock 0 0 2");
        Watch.await(() -> results.size() >= 2);
        assertEquals(2, results.size());
        assertEquals(FotaCtrlArgs.FOTA_UPDATE_DISCONNECT, (int) results.get(1));
    }

    @Test
    public void aFailedStartEndsItsTaskOnce() throws Exception {
        // The file does not exist, so the start fails.
        new FotaHelper(new Handler(Looper.getMainLooper())).sendFotaData(new File(tmp.getRoot(), "none.bin"), callback);
        Watch.await(() -> results.size() == 1);
        // After Watch.advance(300000), exactly one timeout follows the trigger failure.
        Watch.advance(300000);
        assertEquals(List.of(FotaCtrlArgs.FOTA_UPDATE_VIA_BT_TRIGGER_FAILED, FotaCtrlArgs.FOTA_UPDATE_TIMEOUT), results);
    }
}
