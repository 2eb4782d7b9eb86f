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
        // notifications
        route("/api/rest/notification/", json(this::notifications));
        route("/api/rest/push/", json(this::pushOutbox));
        route("/api/user/me/friends/extended", json(this::externalFriends));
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

    // notifications

    /** user id -> the user's notifications: {"id", "kind", "message", "unread"}. */
    private final Map<String, List<org.json.JSONObject>> mNotifications = new ConcurrentHashMap<String, List<org.json.JSONObject>>();
    /** What the push outbox received: {"from", "body", "recipients"}. */
    private final List<org.json.JSONObject> mOutbox = Collections.synchronizedList(new ArrayList<org.json.JSONObject>());
    /** user id + "/" + service_type -> the user's friends there: {"id", "nickname"}. */
    private final Map<String, List<org.json.JSONObject>> mExternalFriends = new ConcurrentHashMap<String, List<org.json.JSONObject>>();
    /** kind -> the list of the board it is in ("game" for both of the games list). */
    private static final Map<String, String> GROUPS = Map.of("notification_target", "game",
            "notification_other", "game", "notification_activity", "activity", "notification_friend", "friend");

    /**
     * Gives the user an unread notification. kind: notification_target (from this application),
     * notification_other (from other games), notification_activity or notification_friend.
     */
    public void addNotification(String userId, String kind, String message) {
        List<org.json.JSONObject> list = mNotifications.computeIfAbsent(userId, k -> Collections.synchronizedList(new ArrayList<org.json.JSONObject>()));
        list.add(0, new org.json.JSONObject(Map.of("id", UUID.randomUUID().toString(), "kind", kind, "message", message, "unread", true)));
    }

    public List<org.json.JSONObject> getOutbox() {
        return mOutbox;
    }

    /** Adds a friend of the user at an external service (facebook, addressbook, greefriends). */
    public void addExternalFriend(String userId, String service, String friendId, String nickname) {
        mExternalFriends.computeIfAbsent(userId + "/" + service, k -> Collections.synchronizedList(new ArrayList<org.json.JSONObject>()))
                .add(new org.json.JSONObject(Map.of("id", friendId, "nickname", nickname)));
    }

    interface JsonHandler {
        void handle(HttpExchange exchange) throws IOException, org.json.JSONException;
    }

    /** Answers 400 for a request whose JSON does not hold what the handler reads. */
    private static HttpHandler json(JsonHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (org.json.JSONException e) {
                send(exchange, 400, "application/json", ("{\"error\":" + quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    /** The user of a correctly signed 3-legged request, or null after a 401 answer. */
    private String signedUser(HttpExchange exchange, String body) throws IOException {
        Signer signer = checkSignature(exchange, body);
        if (signer == null || signer.userId == null) {
            send(exchange, 401, "application/json", "{\"error\":\"not signed by a user\"}".getBytes(StandardCharsets.UTF_8));
            return null;
        }
        return signer.userId;
    }

    private static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GET .../@me/@count: the unread counts by list {"entry":{"game":n,"activity":n,"friend":n}};
     * GET .../@me/@all: {"entry":{"app_name", "invite", "target", and each kind's notifications}};
     * POST .../@me/@read with {"type":"game"|"activity"|"friend"}: marks that list read.
     */
    private void notifications(HttpExchange exchange) throws IOException, org.json.JSONException {
        String body = readBody(exchange);
        String user = signedUser(exchange, body);
        if (user == null) {
            return;
        }
        String path = exchange.getRequestURI().getPath();
        List<org.json.JSONObject> mine = mNotifications.getOrDefault(user, new ArrayList<org.json.JSONObject>());
        org.json.JSONObject entry = new org.json.JSONObject();
        synchronized (mine) {
            if (path.endsWith("/@me/@count")) {
                for (String group : new String[] {"game", "activity", "friend"}) {
                    entry.put(group, 0);
                }
                for (org.json.JSONObject note : mine) {
                    String group = GROUPS.get(note.getString("kind"));
                    entry.put(group, entry.getInt(group) + (note.getBoolean("unread") ? 1 : 0));
                }
            } else if (path.endsWith("/@me/@all")) {
                String appId = CoreData.get("applicationId");
                entry.put("app_name", "Application " + appId);
                entry.put("invite", new org.json.JSONObject().put("message", "Invite your friends to application " + appId)
                        .put("url", getUrl() + "/invite?app_id=" + appId));
                entry.put("target", new org.json.JSONObject().put("url", getUrl() + "/notifications?app_id=" + appId));
                for (String kind : GROUPS.keySet()) {
                    entry.put(kind, new org.json.JSONArray());
                }
                for (org.json.JSONObject note : mine) {
                    entry.getJSONArray(note.getString("kind")).put(note);
                }
            } else if (path.endsWith("/@me/@read") && "POST".equals(exchange.getRequestMethod())) {
                String type = new org.json.JSONObject(body).optString("type");
                int marked = 0;
                for (org.json.JSONObject note : mine) {
                    if (type.equals(GROUPS.get(note.getString("kind"))) && note.getBoolean("unread")) {
                        note.put("unread", false);
                        marked++;
                    }
                }
                entry.put("marked", marked);
            } else {
                sendJson(exchange, 404, new org.json.JSONObject().put("error", "no such resource"));
                return;
            }
        }
        sendJson(exchange, 200, new org.json.JSONObject().put("entry", entry));
    }

    /**
     * POST .../push/@me/@outbox with {"body":text,"recipients":[user ids]}: kept in the outbox, and
     * each recipient gets it as a notification from this application.
     */
    private void pushOutbox(HttpExchange exchange) throws IOException, org.json.JSONException {
        String body = readBody(exchange);
        String user = signedUser(exchange, body);
        if (user == null) {
            return;
        }
        org.json.JSONObject push = new org.json.JSONObject(body);
        org.json.JSONArray recipients = push.optJSONArray("recipients");
        if (!exchange.getRequestURI().getPath().endsWith("/push/@me/@outbox") || push.optString("body").isEmpty()
                || recipients == null || recipients.length() == 0) {
            sendJson(exchange, 400, new org.json.JSONObject().put("error", "body and recipients are required"));
            return;
        }
        mOutbox.add(new org.json.JSONObject().put("from", user).put("body", push.getString("body")).put("recipients", recipients));
        for (int i = 0; i < recipients.length(); i++) {
            addNotification(recipients.getString(i), "notification_target", push.getString("body"));
        }
        sendJson(exchange, 200, new org.json.JSONObject().put("entry", new org.json.JSONObject().put("recipients", recipients.length())));
    }

    /**
     * JSON-RPC 2.0 ExternalSocialgraph.getExternalFriendsInGree with params offset (from 0), limit
     * and service_type: {"jsonrpc","id","offset","limit","has_more","entry":{"<service>_friends":[...]}}.
     */
    private void externalFriends(HttpExchange exchange) throws IOException, org.json.JSONException {
        String body = readBody(exchange);
        String user = signedUser(exchange, body);
        if (user == null) {
            return;
        }
        org.json.JSONObject call = new org.json.JSONObject(body);
        org.json.JSONObject reply = new org.json.JSONObject().put("jsonrpc", "2.0").put("id", call.opt("id"));
        if (!"ExternalSocialgraph.getExternalFriendsInGree".equals(call.optString("method"))) {
            sendJson(exchange, 200, reply.put("error", new org.json.JSONObject().put("code", -32601).put("message", "Method not found")));
            return;
        }
        org.json.JSONObject params = call.getJSONObject("params");
        int offset = params.getInt("offset");
        int limit = params.getInt("limit");
        String service = params.getString("service_type");
        List<org.json.JSONObject> friends = mExternalFriends.getOrDefault(user + "/" + service, new ArrayList<org.json.JSONObject>());
        org.json.JSONArray page = new org.json.JSONArray();
        for (int i = offset; i < Math.min(friends.size(), offset + limit); i++) {
            page.put(friends.get(i));
        }
        String key = "greefriends".equals(service) ? "gree_friends" : service + "_friends";
        sendJson(exchange, 200, reply.put("offset", offset).put("limit", limit).put("has_more", offset + limit < friends.size())
                .put("entry", new org.json.JSONObject().put(key, page)));
    }
}
