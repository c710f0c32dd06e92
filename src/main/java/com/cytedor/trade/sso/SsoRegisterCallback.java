/*
 * Handles the server reply to an sso/register request sent by SsoHandler, in the same way as a
 * login reply. A reply containing "id" saves the id, marks the owner as logged in, returns user_id
 * and user_name to the caller, and notifies an attached SDK with the tag "login" and the
 * registration password. Any other outcome reports failure: a null reply, a missing "id" or a JSON
 * error. The error code is the server's "error" value or "0".
 */
package com.cytedor.trade.sso;

import android.os.Bundle;

import com.cytedor.trade.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

final class SsoRegisterCallback implements ApiClient.JsonResultListener {
    /**
     * The owner is shared so this callback can set its loggedIn flag and reach its sdk field.
     */
    private SsoHandler owner;
    private final TradeServiceImpl service;
    private final ICallback callback;
    private final String password;

    SsoRegisterCallback(SsoHandler owner, TradeServiceImpl service, ICallback callback, String password) {
        this.owner = owner;
        this.service = service;
        this.callback = callback;
        this.password = password;
    }

    @Override
    public final void onResult(JSONObject json) {
        Bundle data = new Bundle();
        if(json == null) {
            data.putString("error_code", "0");
            service.notifyResult(callback, false, data, null);
        } else {
            try {
                com.sdk.util.DebugLog.log("SsoRegister Result : " + json.toString(4));

                if(json.has("id")) {
                    // Numeric and string ids both become strings through this concatenation.
                    String sid = "" + json.get("id");
                    String userName = "";
                    if(json.has("username")) {
                        userName = "" + json.get("username");
                    }

                    data.putString("user_id", sid);
                    data.putString("user_name", userName);
                    SsoHandler.saveUserId(sid);
                    // A successful registration counts as a login, so getUserId will now trust the
                    // saved id.
                    owner.loggedIn = true;
                    service.notifyResult(callback, true, data, null);

                    if(owner.sdk != null) {
                        Bundle oData = new Bundle();
                        oData.putString("sid", sid);
                        oData.putString("id", userName);
                        // The registration password goes only to the SDK and only on success; the
                        // caller's bundle never carries it.
                        oData.putString("pw", password);
                        owner.sdk.notifyLogin("login", oData);
                    }
                } else {
                    if(json.has("error")) {
                        data.putString("error_code", json.getString("error"));
                    } else {
                        data.putString("error_code", "0");
                    }
                    service.notifyResult(callback, false, data, null);
                }

            } catch (JSONException e) {
                com.sdk.util.DebugLog.log(e);
                data.putString("error_code", "0");
                service.notifyResult(callback, false, data, null);
            }

        }
    }
}
