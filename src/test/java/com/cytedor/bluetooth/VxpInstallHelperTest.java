/*
 * Robolectric tests of VxpInstallHelper against a connected watch. Each answer is recorded as
 * "type success data", so install (type 1), list (type 5) and uninstall (type 2) results can be
 * compared as strings.
 */
package com.cytedor.bluetooth;

import static org.junit.Assert.assertEquals;

import com.mediatek.wearable.StandInWatch;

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
public class VxpInstallHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> answers = new ArrayList<String>();
    private final VxpCtrlListener.AppOperateResult result = new VxpCtrlListener.AppOperateResult() {
        public void onResult(int type, boolean success, Object data) {
            answers.add(type + " " + success + " " + data);
        }
    };

    @Test
    public void installListAndUninstallReachTheCaller() throws Exception {
        StandInWatch watch = Watch.connect();
        File app = tmp.newFile("clock.vxp");
        Files.write(app.toPath(), new byte[] {1, 2, 3});
        VxpInstallHelper helper = new VxpInstallHelper(null);

        helper.installApp("clock", VxpInstallHelper.SMARTWATCH_VXP_TYPE_NORMAL, app, result);
        helper.getAppList(result);
        helper.unInstallApp("clock", result);
        assertEquals(List.of("1 true clock", "5 true [clock]", "2 true clock"), answers);
        // The watch's own app list is empty again after the uninstall.
        assertEquals(List.of(), watch.apps());
    }

    @Test
    public void failedInstallIsReportedAfterTheWatchDeletesIt() throws Exception {
        StandInWatch watch = Watch.connect();
        File empty = tmp.newFile("empty.vxp");
        VxpInstallHelper helper = new VxpInstallHelper(null);

        // A missing file is answered with -1000 and an empty one with -1. Both times the watch
        // received a delete frame, at positions 0 and 2. The delete for the missing file names
        // null, not "missing".
        helper.installApp("missing", 1, new File(tmp.getRoot(), "none.vxp"), result);
        helper.installApp("empty", 1, empty, result);
        assertEquals(List.of("1 false -1000", "1 false -1"), answers);
        assertEquals("vxp vxp delete null 0 ", watch.received().get(0));
        assertEquals("vxp vxp delete empty 0 ", watch.received().get(2));
    }
}
