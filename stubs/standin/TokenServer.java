/*
 * A plain stand-in for the speech service's token server, for tests and tries: on 127.0.0.1 at
 * the given port it gives a new access token to a client that posts the id and secret it was
 * started with, and refuses any other.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TokenServer {
    public static HttpServer start(int port, final String clientId, final String clientSecret) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                boolean known = form.contains("client_id=" + URLEncoder.encode(clientId, "UTF-8"))
                        && form.contains("client_secret=" + URLEncoder.encode(clientSecret, "UTF-8"));
                String body = known ? "{\"access_token\":\"" + UUID.randomUUID() + "\",\"expires_in\":2592000}"
                        : "{\"error\":\"invalid_client\"}";
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(known ? 200 : 401, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }
}
