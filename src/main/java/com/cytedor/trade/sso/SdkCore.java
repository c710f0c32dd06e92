package com.cytedor.trade.sso;

import android.os.Bundle;

import com.cytedor.trade.ICallback;
import com.cytedor.trade.TradeService;

/**
 * The SDK core: the app's id, secret and user info, the signed-in account, the toolbar's buttons
 * and shown state, and the screenshot callback.
 */
public class SdkCore {
    static String appId;
    static String secretKey;
    private static String sUserInfo;
    private static SdkCore sInstance;

    private AccountInfo account;
    private String savedUser;
    private String savedPassword;
    private int toolbarButtons;
    private boolean toolbarShown;
    private ICallback screenshotHandler;

    public static synchronized SdkCore getInstance() {
        if (sInstance == null) {
            sInstance = new SdkCore();
        }
        return sInstance;
    }

    /** The id later requests carry. */
    public static void setAppId(String id) {
        appId = id;
        TradeServiceImpl service = (TradeServiceImpl) TradeService.getInstance();
        if (service != null) {
            service.appId = id;
        }
    }

    /** The secret later requests' auth hashes use. */
    public static void setSecretKey(String key) {
        secretKey = key;
        TradeServiceImpl service = (TradeServiceImpl) TradeService.getInstance();
        if (service != null) {
            service.appSecret = key;
        }
    }

    public static void setUserInfo(String userInfo) {
        sUserInfo = userInfo;
    }

    public void resetLogin() {
        account = null;
        savedUser = null;
        savedPassword = null;
    }

    /** Signs in again with the account of the last "login", or fails without one. */
    public void login(String type, ICallback cb, Bundle param) {
        TradeService service = TradeService.getInstance();
        if (savedUser == null || savedPassword == null) {
            ((TradeServiceImpl) service).notifyResult(cb, false, null, null);
            return;
        }
        Bundle credentials = new Bundle();
        credentials.putString("username", savedUser);
        credentials.putString("password", savedPassword);
        service.call("sso/login", cb, credentials);
    }

    /** "login" keeps a registered account and its credentials, "nologin" an anonymous one. */
    public void notifyLogin(String type, Bundle data) {
        boolean registered = "login".equals(type);
        account = new AccountInfo(registered, data.getString("sid"));
        if (registered) {
            savedUser = data.getString("id");
            savedPassword = data.getString("pw");
        }
    }

    public AccountInfo getAccountInfo() {
        return account;
    }

    public void setToolbarButtons(int mask) {
        toolbarButtons = mask;
    }

    public int getToolbarButtons() {
        return toolbarButtons;
    }

    public void showToolbar() {
        toolbarShown = true;
    }

    public void hideToolbar() {
        toolbarShown = false;
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void setScreenshotHandler(ICallback handler) {
        screenshotHandler = handler;
    }
}
