package com.baidu.mtkwearable.voicesearch;

import android.content.Context;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.baidu.mtkwearable.voicesearch.a.FrameTransport;
import com.baidu.mtkwearable.voicesearch.c.AsrControl;
import com.baidu.mtkwearable.voicesearch.c.RpcClient;
import com.jalrarel.kctets.btnotification.R;
import com.mediatek.wearable.WearableManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice search's parts: the frame transport to the watch, the RpcClient over it, the client
 * credentials and token address from the settings, and the recognizer driven by the watch.
 */
public class VoiceSearchRuntime {
    public static String clientId;
    public static String clientSecret;
    static String tokenUrl;
    private static RpcClient sRpcClient;

    /** At app start: the recognizer on the main looper, with AsrControl serving the watch. */
    public static void start(Context context) {
        clientId = context.getString(R.string.voice_client_id);
        clientSecret = context.getString(R.string.voice_client_secret);
        tokenUrl = context.getString(R.string.voice_token_url);
        FrameTransport transport = new FrameTransport();
        sRpcClient = new RpcClient(transport);
        WearableManager.getInstance().addController(transport);
        transport.register(new AsrControl(SpeechRecognizer.createSpeechRecognizer(context), Looper.getMainLooper()));
    }

    public static RpcClient rpcClient() {
        return sRpcClient;
    }

    public static JSONObject sessionOptions() {
        JSONObject options = new JSONObject();
        try {
            options.put("language", Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return options;
    }
}
