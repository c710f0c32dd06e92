/*
 * Tests RemoteMusicController's handling of watch messages: a play command becomes a media-button
 * broadcast, and an info request with a package name gets one reply. An unrecognised command adds
 * no reply.
 */
package com.mediatek.ctrl.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.mediatek.wearable.StandInWatch;
import com.mediatek.wearable.WearableManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Watch;

@RunWith(RobolectricTestRunner.class)
public class RemoteMusicControllerTest {
    @Test
    public void watchCommandsBecomeMediaKeysAndInfoReplies() {
        // The controller needs a context to send broadcasts, and it must be added to the manager
        // to receive watch messages.
        RemoteMusicController.getInstance().setContext(RuntimeEnvironment.getApplication());
        WearableManager.getInstance().addController(RemoteMusicController.getInstance());
        StandInWatch watch = Watch.connect();

        watch.send("mtk_msctrl msctrl_apk 0 0 3");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The second-to-last broadcast is taken as the key-down event, and it must carry the play
        // keycode.
        Intent down = sent.get(sent.size() - 2);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, down.getAction());
        KeyEvent key = down.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, key.getKeyCode());

        // Only one reply is recorded: its 38 is the length of the payload that follows, including
        // the double space, and neither "x" nor the play command adds a reply.
        watch.send("mtk_msctrl msctrl_apk 0 0 9 com.player");
        watch.send("mtk_msctrl msctrl_apk 0 0 x");
        assertEquals(List.of("mtk_msctrl msctrl_apk 0 0 38 9 com.player 00 31 0  30 1 0 32 1 0 FF"),
                watch.received());
    }
}
