/*
 * A plain stand-in for the account SDK's sign-in server, for tests and tries, on 127.0.0.1 at the
 * given port. It knows the apps' secrets and refuses a request whose auth hash does not match;
 * connect gives an anonymous id, register keeps a user and refuses a taken name, login checks the
 * password, check tells whether a name is taken (result 1) or free (0).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import lib.sdk.core.util.crypto.HashUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInServer implements HttpHandler {
    public static final String ERROR_AUTH = "401";
    public static final String ERROR_NAME_TAKEN = "101";
    public static final String ERROR_WRONG_PASSWORD = "102";

    private final Map<String, String> secrets;
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Integer> ids = new HashMap<String, Integer>();
    private int nextId = 1000;
    private HttpServer server;

    /** secrets: each app id with its secret key. */
    public SignInServer(Map<String, String> secrets) {
        this.secrets = secrets;
    }

    public SignInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sso/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject req = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = answer(exchange.getRequestURI().getPath().substring("/sso/".length()), req);
        } catch (JSONException e) {
            reply = new JSONObject();
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized JSONObject answer(String action, JSONObject req) throws JSONException {
        String secret = secrets.get(req.optString("appId"));
        String user = req.optString("username");
        String password = req.optString("password");
        String device = req.optString("ua") + req.optString("screen") + secret + req.optString("imei", "null");
        String signed = action.equals("check") ? secret + user
                : action.equals("connect") ? device : device + user + password;
        if (secret == null || !HashUtil.hash(signed + req.optString("timeStamp")).equals(req.optString("auth"))) {
            return new JSONObject().put("error", ERROR_AUTH);
        }
        if (action.equals("connect")) {
            return new JSONObject().put("id", "anon-" + (nextId++)).put("register", 0);
        } else if (action.equals("check")) {
            return new JSONObject().put("result", passwords.containsKey(user) ? 1 : 0);
        } else if (action.equals("register")) {
            if (passwords.containsKey(user)) {
                return new JSONObject().put("error", ERROR_NAME_TAKEN);
            }
            passwords.put(user, password);
            ids.put(user, nextId++);
        } else if (!password.equals(passwords.get(user))) {
            return new JSONObject().put("error", ERROR_WRONG_PASSWORD);
        }
        return new JSONObject().put("id", ids.get(user)).put("username", user).put("register", 1);
    }
}
