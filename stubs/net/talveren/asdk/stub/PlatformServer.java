package net.talveren.asdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.asdk.core.util.CoreData;

/**
 * STAND-IN for the platform's servers (API, sign-in, payment, web pages and files): one loopback
 * HTTP server on the JDK's com.sun.net.httpserver. It answers the endpoints the SDK calls from what
 * each request carries. Started by the tests and by UnityHostExample; the settings point every
 * address of core.util.Url at it.
 */
public class PlatformServer {
    private final HttpServer mServer;

    private PlatformServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        // files
        route("/files/", this::serveFile);
        // signed requests
        route("/echo", this::echo);
        // web app
        route("/webapp/image.png", this::webAppImage);
    }

    /** Starts a server on the given loopback port; 0 takes a free one. */
    public static PlatformServer start(int port) throws IOException {
        PlatformServer server = new PlatformServer(port);
        server.mServer.start();
        return server;
    }

    /** The base address, such as http://127.0.0.1:8380 */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void route(String path, HttpHandler handler) {
        mServer.createContext(path, handler);
    }

    static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // files

    /**
     * GET /files/NAME?size=BYTES[&delay=MS]: a file of that many bytes (byte i is i % 251), sent in
     * 1024-byte pieces with the delay before each; without a size there is no such file (404).
     */
    private void serveFile(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (!query.containsKey("size")) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int size = Integer.parseInt(query.get("size"));
        long delay = Long.parseLong(query.getOrDefault("delay", "0"));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, size);
        OutputStream out = exchange.getResponseBody();
        try {
            byte[] piece = new byte[1024];
            for (int sent = 0; sent < size; sent += piece.length) {
                if (delay > 0) {
                    Thread.sleep(delay);
                }
                for (int i = 0; i < piece.length; i++) {
                    piece[i] = (byte) ((sent + i) % 251);
                }
                out.write(piece, 0, Math.min(piece.length, size - sent));
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            // the client went away (a cancelled download): stop sending
        } finally {
            exchange.close();
        }
    }
    // ---- signed requests: OAuth 1.0 HMAC-SHA1, 2- and 3-legged ----

    /** access token -> {secret, user id}, for the tokens this server issued. */
    private final Map<String, String[]> mTokens = new ConcurrentHashMap<String, String[]>();

    /** Issues an access token for a user; returns {token, secret}. */
    public String[] issueToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, new String[] {secret, userId});
        return new String[] {token, secret};
    }

    /** Answers a correctly signed request with what it carried: method, path, parameters, user. */
    private void echo(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        Signer signer = checkSignature(exchange, body);
        if (signer == null) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid signature\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> params = new TreeMap<String, String>();
        for (String[] param : requestParams(exchange, body)) {
            params.put(param[0], param[1]);
        }
        String reply = "{\"method\":" + quote(exchange.getRequestMethod()) + ",\"path\":"
                + quote(exchange.getRequestURI().getPath()) + ",\"user\":" + quote(signer.userId)
                + ",\"params\":" + new org.json.JSONObject(params) + "}";
        send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** Who signed a request: the consumer key and, for 3-legged, the token and its user. */
    static class Signer {
        String consumerKey;
        String token;
        String userId;
    }

    /**
     * Checks the request's OAuth signature (and oauth_body_hash when present) against the
     * registered application (the configured consumer key and secret) and the tokens issued here.
     * Returns null when it does not match.
     */
    Signer checkSignature(HttpExchange exchange, String body) {
        Map<String, String> oauth = oauthParams(exchange.getRequestHeaders().getFirst("Authorization"));
        String consumerKey = oauth.get("oauth_consumer_key");
        if (consumerKey == null || !consumerKey.equals(CoreData.get("consumerKey")) || oauth.get("oauth_signature") == null) {
            return null;
        }
        Signer signer = new Signer();
        signer.consumerKey = consumerKey;
        String tokenSecret = "";
        if (oauth.containsKey("oauth_token")) {
            String[] issued = mTokens.get(oauth.get("oauth_token"));
            if (issued == null) {
                return null;
            }
            signer.token = oauth.get("oauth_token");
            tokenSecret = issued[0];
            signer.userId = issued[1];
        }
        try {
            if (oauth.containsKey("oauth_body_hash")) {
                byte[] hash = MessageDigest.getInstance("SHA-1").digest(body.getBytes(StandardCharsets.UTF_8));
                if (!Base64.getEncoder().encodeToString(hash).equals(oauth.get("oauth_body_hash"))) {
                    return null;
                }
            }
            String base = signatureBaseString(exchange, body, oauth);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(CoreData.get("consumerSecret")) + "&" + encode(tokenSecret))
                    .getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(oauth.get("oauth_signature")) ? signer : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** METHOD&enc(base URL)&enc(sorted parameters: query, form body, OAuth header but signature). */
    static String signatureBaseString(HttpExchange exchange, String body, Map<String, String> oauth) {
        List<String> pairs = new ArrayList<String>();
        for (String[] param : requestParams(exchange, body)) {
            pairs.add(encode(param[0]) + "=" + encode(param[1]));
        }
        for (Map.Entry<String, String> param : oauth.entrySet()) {
            if (!param.getKey().equals("oauth_signature") && !param.getKey().equals("realm")) {
                pairs.add(encode(param.getKey()) + "=" + encode(param.getValue()));
            }
        }
        Collections.sort(pairs);
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host").toLowerCase() + exchange.getRequestURI().getRawPath();
        return exchange.getRequestMethod().toUpperCase() + "&" + encode(url) + "&" + encode(String.join("&", pairs));
    }

    /** The query's parameters and, for a form body, the body's; decoded. */
    static List<String[]> requestParams(HttpExchange exchange, String body) {
        List<String[]> params = new ArrayList<String[]>();
        addDecoded(params, exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addDecoded(params, body);
        }
        return params;
    }

    private static void addDecoded(List<String[]> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.add(new String[] {URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8)});
        }
    }

    /** The name="value" entries of an "OAuth ..." Authorization header, decoded. */
    static Map<String, String> oauthParams(String header) {
        Map<String, String> params = new TreeMap<String, String>();
        if (header == null || !header.startsWith("OAuth ")) {
            return params;
        }
        for (String entry : header.substring(6).split(",")) {
            int equals = entry.indexOf('=');
            if (equals > 0) {
                params.put(entry.substring(0, equals).trim(),
                        URLDecoder.decode(entry.substring(equals + 1).trim().replace("\"", ""), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0 signs. */
    static String encode(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static String quote(String value) {
        return value == null ? "null" : org.json.JSONObject.quote(value);
    }

    // web app

    /**
     * GET /webapp/image.png?w=W&h=H&left=AARRGGBB&right=AARRGGBB: a PNG image W x H whose left
     * half has the colour left and whose right half has the colour right (hex ARGB).
     */
    private void webAppImage(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        int w = Integer.parseInt(query.getOrDefault("w", "8"));
        int h = Integer.parseInt(query.getOrDefault("h", "8"));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, (int) Long.parseLong(query.getOrDefault(x < w / 2 ? "left" : "right", "ffffffff"), 16));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }
}
