package com.jalrarel.main;

import android.app.Application;
import android.content.Context;

import com.baidu.mtkwearable.voicesearch.VoiceSearchRuntime;
import com.mediatek.ctrl.fota.common.FotaController;
import com.mediatek.ctrl.music.RemoteMusicController;
import com.mediatek.ctrl.notification.NotificationController;
import com.mediatek.wearable.WearableManager;

/**
 * The start: gives the link to the watch the app context and registers the controllers, so the
 * watch's traffic reaches them, and starts voice search.
 */
public class MainApplication extends Application {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        WearableManager wm = WearableManager.getInstance();
        wm.init(this);
        wm.addController(FotaController.getInstance());
        RemoteMusicController.getInstance().setContext(this);
        wm.addController(RemoteMusicController.getInstance());
        wm.addController(NotificationController.getInstance(this));
        VoiceSearchRuntime.start(this);
    }
}
