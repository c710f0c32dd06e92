/*
 * Implements the SDK service. TradeService.init builds it once; it copies the id and secret
 * SdkCore holds at that moment, reads the phone's device and subscriber ids, and creates the
 * ApiClient, a SharedPreferences store and the SsoHandler, which gets the SdkCore instance. call
 * passes every action to SsoHandler, and notifyResult delivers outcomes to callbacks on the main
 * thread.
 */
package com.cytedor.trade.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cytedor.trade.ICallback;
import com.cytedor.trade.TradeService;

/**
 * The SDK's state: the app's id and secret (from SdkCore), the phone's ids where it gives them,
 * the sign-in API and a store kept across starts. Actions go to the SsoHandler.
 */
public class TradeServiceImpl extends TradeService {
    public final Context context;
    /**
     * Not final, because SdkCore.setAppId and setSecretKey overwrite appId and appSecret once the
     * service exists.
     */
    public String appId;
    public String appSecret;
    public final String imei;
    public final String imsi;
    public final ApiClient api;
    final SsoHandler ssoHandler = new SsoHandler();
    private final Store store;

    /** Values kept across starts. */
    public class Store {
        private final SharedPreferences prefs;

        Store(Context context) {
            prefs = context.getSharedPreferences("cytedor_trade", Context.MODE_PRIVATE);
        }

        public void put(String key, Object value) {
            // Every value is stored as its String.valueOf text, so null becomes "null"; commit
            // writes synchronously on the calling thread.
            prefs.edit().putString(key, String.valueOf(value)).commit();
        }

        String get(String key) {
            return prefs.getString(key, null);
        }
    }

    public TradeServiceImpl(Context context) {
        this.context = context;
        this.appId = SdkCore.appId;
        this.appSecret = SdkCore.secretKey;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        String subscriberId = null;
        // Without the phone-state permission these calls throw SecurityException, which is logged,
        // and imei and imsi stay null.
        try {
            deviceId = tm.getDeviceId();
            subscriberId = tm.getSubscriberId();
        } catch (SecurityException e) {
            com.sdk.util.DebugLog.log(e);
        }
        imei = deviceId;
        imsi = subscriberId;
        api = new ApiClient(context);
        store = new Store(context);
        ssoHandler.sdk = SdkCore.getInstance();
    }

    @Override
    public boolean call(String action, ICallback cb, Bundle param) {
        return ssoHandler.handle(action, cb, param);
    }

    public static String getUserAgent() {
        return "Android/" + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    public static String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /** The SIM's operator code: the IMSI's first five digits, or "" without one. */
    public static String getSc(String imsi) {
        // Example: "310150123456789" gives "31015"; a null IMSI, or one shorter than five
        // characters, gives "".
        return imsi != null && imsi.length() >= 5 ? imsi.substring(0, 5) : "";
    }

    public void notifyResult(final ICallback cb, final boolean success, final Bundle data, final Object obj) {
        if (cb != null) {
            // A null callback is skipped. Otherwise the result is posted, so onResult runs later
            // on the main thread even when notifyResult is called from that thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    cb.onResult(success, data, obj);
                }
            });
        }
    }

    public Store getStore() {
        return store;
    }

    public String getSavedUserId() {
        return store.get("UNIQUE_USER_ID");
    }
}
