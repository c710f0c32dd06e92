package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.mediatek.wearable.StandInWatch;
import com.mediatek.wearable.WearableManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the stand-in watch linked to the app, and waiting for work on other threads. */
public final class Watch {
    public static BluetoothDevice device() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInWatch.ADDRESS);
        shadowOf(device).setName("Stand-in Watch");
        return device;
    }

    /** Chooses and connects the stand-in watch; returns it with nothing received yet. */
    public static StandInWatch connect() {
        WearableManager wm = WearableManager.getInstance();
        wm.init(RuntimeEnvironment.getApplication());
        wm.disconnect();
        wm.setRemoteDevice(device());
        wm.connect();
        wm.getWatch().clear();
        return wm.getWatch();
    }

    /** Plays the Bluetooth stack: the GATT link to the watch comes up with the watch's services. */
    public static BluetoothGatt gattUp() {
        List<BluetoothGatt> gatts = shadowOf(device()).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        for (BluetoothGattService s : WearableManager.getInstance().getWatch().gattServices()) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        shadowOf(gatt).notifyConnection(StandInWatch.ADDRESS);
        return gatt;
    }

    public static List<String> received() {
        return WearableManager.getInstance().getWatch().received();
    }

    /** Runs the main looper and waits up to five seconds until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached");
    }

    /** Moves the clock on, for delayed work on the main and the background loopers. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
