/*
 * Robolectric tests of the trade service's sign-in, toolbar and user-info actions against a local
 * SignInServer that knows two app id and key pairs. Each test starts with the service initialised
 * and app-1's credentials set. call() builds a Bundle from key/value pairs, requires the action to
 * be accepted, and waits for its callback.
 */
package com.cytedor.trade.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.cytedor.trade.ICallback;
import com.cytedor.trade.TradeService;
import com.jalrarel.kctets.btnotification.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SignInServer;
import testsupport.Watch;

@RunWith(RobolectricTestRunner.class)
public class SsoActionsTest {
    private SignInServer server;
    private TradeService trade;

    /** What the callback got: success, data and obj. */
    private static class Result implements ICallback {
        /**
         * Boxed so that null means the callback has not run yet; call() waits on this.
         */
        Boolean success;
        Bundle data;
        Object obj;

        public void onResult(boolean success, Bundle data, Object obj) {
            this.success = success;
            this.data = data;
            this.obj = obj;
        }
    }

    @Before
    public void hostStartsTheSdk() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Map<String, String> secrets = new HashMap<String, String>();
        secrets.put("app-1", "secret-1");
        secrets.put("app-2", "secret-2");
        // The server listens on the port taken from the sso_url string resource.
        server = new SignInServer(secrets).start(Uri.parse(app.getString(R.string.sso_url)).getPort());
        trade = TradeService.init(app);
        appData("app-1", "secret-1");
    }

    @After
    public void serverDown() {
        server.stop();
    }

    private void appData(String id, String secret) {
        Bundle data = new Bundle();
        data.putString("cytedor_app_id", id);
        data.putString("cytedor_secret_key", secret);
        // Setting app data with no callback returns false, which this helper requires.
        assertFalse(trade.call("init_cytedor_app_data", null, data));
    }

    private Result call(String action, String... keyValues) throws Exception {
        Bundle param = new Bundle();
        // Arguments come in key, value order; an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            param.putString(keyValues[i], keyValues[i + 1]);
        }
        final Result result = new Result();
        // A true return means the action was accepted and a callback will follow.
        assertTrue(trade.call(action, result, param));
        Watch.await(() -> result.success != null);
        return result;
    }

    @Test
    public void registerThenLoginGivesTheUser() throws Exception {
        Result registered = call("sso/register", "username", "ann", "password", "pw1");
        assertTrue(registered.success);
        Result login = call("sso/login", "username", "ann", "password", "pw1");
        assertTrue(login.success);
        assertEquals("ann", login.data.getString("user_name"));
        // Login returns the id given at registration, and the handler keeps it as the current
        // user.
        assertEquals(registered.data.getString("user_id"), login.data.getString("user_id"));
        assertEquals(login.data.getString("user_id"), ((TradeServiceImpl) trade).ssoHandler.getUserId());

        Result wrong = call("sso/login", "username", "ann", "password", "nope");
        assertFalse(wrong.success);
        // The server's error code is passed through in the data bundle.
        assertEquals(SignInServer.ERROR_WRONG_PASSWORD, wrong.data.getString("error_code"));
        Result taken = call("sso/register", "username", "ann", "password", "pw2");
        assertEquals(SignInServer.ERROR_NAME_TAKEN, taken.data.getString("error_code"));
        // Without a username, registration fails with no data at all.
        Result noName = call("sso/register", "password", "pw1");
        assertFalse(noName.success);
        assertNull(noName.data);
        assertTrue(call("sso/login").success);
    }

    @Test
    public void connectQuickLoginCheckAndAppData() throws Exception {
        Result connect = call("sso/connect");
        assertTrue(connect.success);
        // Connect without credentials gives an id starting with "anon-".
        assertTrue(connect.data.getString("user_id").startsWith("anon-"));
        call("sso/register", "username", "bob", "password", "pw");
        // sso_result is 1 for a registered name and 0 for an unknown one.
        assertEquals(1, call("sso/check", "username", "bob").data.getInt("sso_result"));
        assertEquals(0, call("sso/check", "username", "eve").data.getInt("sso_result"));

        appData("app-2", "secret-2");
        assertTrue(call("sso/check", "username", "bob").success);
        // app-2 paired with the other app's key is refused with ERROR_AUTH.
        appData("app-2", "secret-1");
        Result refused = call("sso/check", "username", "bob");
        assertFalse(refused.success);
        assertEquals(SignInServer.ERROR_AUTH, refused.data.getString("error_code"));
        Result quick = call("sso/quick_login");
        // Quick login fails but marks quick_login true in its data.
        assertFalse(quick.success);
        assertTrue(quick.data.getBoolean("quick_login"));
    }

    @Test
    public void toolbarAndUserInfo() throws Exception {
        Bundle buttons = new Bundle();
        buttons.putStringArray("toolbar_buttons", new String[] {"more", "message", "more"});
        assertTrue(trade.call("toolbar/show", null, buttons));
        // Three names with one repeat yield 5 and an empty bundle yields 127. After the list is
        // shown again, a null bundle also ends at 127.
        assertEquals(5, SdkCore.getInstance().getToolbarButtons());
        assertTrue(SdkCore.getInstance().isToolbarShown());
        assertTrue(trade.call("toolbar/show", null, new Bundle()));
        assertEquals(127, SdkCore.getInstance().getToolbarButtons());
        trade.call("toolbar/show", null, buttons);
        trade.call("toolbar/show", null, null);
        assertEquals(127, SdkCore.getInstance().getToolbarButtons());
        trade.call("toolbar/hide", null, null);
        assertFalse(SdkCore.getInstance().isToolbarShown());

        Result info = new Result();
        // The action is accepted, but with a null bundle the callback reports failure and passes a
        // NullPointerException as obj.
        assertTrue(trade.call("sso/set.user.info", info, null));
        assertFalse(info.success);
        assertTrue(info.obj instanceof NullPointerException);
    }
}
