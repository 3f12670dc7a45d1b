/*
 * Stand-in for the ID server (a game's server, not rebuilt). GET /init answers a nonce and its RSA
 * public key (base64 of X.509) and opens a session cookie. GET /create/?app_id=... in that session,
 * for the app id it was started with, answers a new uuid and tracking id, {"u":...,"t":...}
 * encrypted with its private key and base64 encoded; anything else answers {"succeeded":false}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class IdServer extends LoopbackServer {
    private static final String SESSION_COOKIE = "IDSESSION";

    /** Each pair it made, as "uuid,tracking id". */
    public final List<String> issued = Collections.synchronizedList(new ArrayList<String>());

    private final String appId;
    private final KeyPair keyPair;
    /** The nonce of each open session, by session id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public IdServer(String appId) throws IOException, GeneralSecurityException {
        this.appId = appId;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();

        server.createContext("/init", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                log(exchange);
                String session = UUID.randomUUID().toString();
                String nonce = UUID.randomUUID().toString();
                sessions.put(session, nonce);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
                String publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
                respond(exchange, 200, "{\"nonce\":\"" + nonce + "\",\"public_key\":\"" + publicKey + "\"}");
            }
        });
        server.createContext("/create", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                log(exchange);
                if (!sessions.containsKey(session(exchange)) || !IdServer.this.appId.equals(appIdOf(exchange))) {
                    respond(exchange, 200, "{\"succeeded\":false}");
                    return;
                }
                String uuid = UUID.randomUUID().toString();
                String trackingId = UUID.randomUUID().toString().replace("-", "");
                issued.add(uuid + "," + trackingId);
                String info = "{\"u\":\"" + uuid + "\",\"t\":\"" + trackingId + "\"}";
                try {
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
                    String value = Base64.getEncoder().encodeToString(cipher.doFinal(info.getBytes(StandardCharsets.UTF_8)));
                    respond(exchange, 200, "{\"succeeded\":true,\"value\":\"" + value + "\"}");
                } catch (GeneralSecurityException e) {
                    respond(exchange, 500, "{\"succeeded\":false}");
                }
            }
        });
        server.start();
    }

    private static String appIdOf(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null) ? new String[0] : query.split("&")) {
            if (pair.startsWith("app_id=")) {
                return pair.substring("app_id=".length());
            }
        }
        return null;
    }

    private static String session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return "";
    }
}
