/*
 * Stand-in for the Atlas API server (a game's server, not rebuilt): POST /user/initial_info and
 * /user/device_info. It recomputes X-Auth-Signature as AtlasRequest builds it, with the consumer
 * secret it was started with (as a POST), and refuses a request whose signature does not match
 * with 401.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AtlasServer extends LoopbackServer {
    private final String consumerSecret;

    public AtlasServer(String consumerSecret) throws IOException {
        this.consumerSecret = consumerSecret;
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                log(exchange);
                String body = readBody(exchange);
                if (!signature(exchange, body).equals(exchange.getRequestHeaders().getFirst("X-Auth-Signature"))) {
                    respond(exchange, 401, "{\"error\":\"invalid signature\",\"code\":401}");
                } else {
                    respond(exchange, 200, "{\"result\":\"ok\"}");
                }
            }
        };
        server.createContext("/user/initial_info", handler);
        server.createContext("/user/device_info", handler);
        server.start();
    }

    private String signature(HttpExchange exchange, String body) {
        URI uri = exchange.getRequestURI();
        String file = (uri.getRawQuery() == null) ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery();
        String signed = "POST\n" + file + "\n" + exchange.getRequestHeaders().getFirst("X-Auth-Nonce") + "\n"
                + exchange.getRequestHeaders().getFirst("X-Auth-Date") + "\n" + body;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(consumerSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
