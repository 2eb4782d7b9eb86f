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
 * address of core.util.Url at it. putExactHeader reaches into the JDK server through
 * sun.misc.Unsafe, so this needs a JDK that still allows that (17, as this build uses).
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
        // api requests and payment
        route("/api/v1.0/", this::api);
        route("/permission/resolve", this::resolvePermission);
        // wallet
        route("/api/rest/userstatus/", json(this::userStatus));
        route("/wallet/resource/index.json", json(this::walletIndex));
        route("/wallet/resource/files/", this::walletFile);
        route("/auth/relogin", this::reloginPage);
        route("/auth/logout", this::logoutPage);
        // web app
        route("/webapp/image.png", this::webAppImage);
        // sign-in
        route("/api/generateuuid", this::generateUuid);
        route("/auth/enter_as_lite_user", this::enterAsLiteUser);
        route("/auth/lite_user_session", this::liteUserSession);
        route("/api/oauth/request_token", this::requestToken);
        route("/api/oauth/authorize", this::authorizeToken);
        route("/api/oauth/access_token", this::accessToken);
        route("/api/appstart", this::appStart);
        route("/api/rest/people/@me/@self", this::userInfo);
        route("/api/sso/applist", this::appList);
        route("/api/auth/logout", this::logout);
        route("/api/auth/upgrade", this::upgrade);
        route("/api/session", this::session);
        // migration
        route("/migration/setting", this::migrationSettingForm);
        route("/migration/account", this::migrationAccount);
        route("/migration/move", this::moveAccount);
        // billing v1
        route("/api/rest/billing/v1/commit/", json(this::commitV1Orders));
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
        Map<String, String> query = params(exchange, null);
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
        List<String[]> encoded = new ArrayList<String[]>();
        for (String[] param : requestParams(exchange, body)) {
            encoded.add(new String[] {encode(param[0]), encode(param[1])});
        }
        for (Map.Entry<String, String> param : oauth.entrySet()) {
            if (!param.getKey().equals("oauth_signature") && !param.getKey().equals("realm")) {
                encoded.add(new String[] {encode(param.getKey()), encode(param.getValue())});
            }
        }
        // by encoded name, then value (not the joined "name=value": "item2=" would go before "item=")
        encoded.sort(java.util.Comparator.<String[], String>comparing(p -> p[0]).thenComparing(p -> p[1]));
        List<String> pairs = new ArrayList<String>();
        for (String[] param : encoded) {
            pairs.add(param[0] + "=" + param[1]);
        }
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

    // ---- api requests and payment ----

    /** shop item id -> the item, registered by test code. */
    private final Map<String, org.json.JSONObject> mShopItems = Collections.synchronizedMap(new java.util.LinkedHashMap<String, org.json.JSONObject>());
    /** user id -> coins; 0 unless test code sets it. */
    private final Map<String, Long> mBalances = new ConcurrentHashMap<String, Long>();
    /** consume id -> {user id, consume entry}, the orders this server created. */
    private final Map<String, Object[]> mConsumes = new ConcurrentHashMap<String, Object[]>();
    /** user id -> scope -> ALLOW, DENY or NONE (NONE when absent). */
    private final Map<String, Map<String, String>> mPermissions = new ConcurrentHashMap<String, Map<String, String>>();
    /** resolve key -> {user id, scope}: the pages a resolve_url names. */
    private final Map<String, String[]> mResolves = new ConcurrentHashMap<String, String[]>();
    private volatile boolean mTamperReplies;

    /** Registers an item of the application's shop (test code). */
    public void putShopItem(String shopItemId, String name, double unitPrice) {
        mShopItems.put(shopItemId, new org.json.JSONObject(Map.of("shop_item_id", shopItemId, "item_id", shopItemId,
                "item_name", name, "unit_price", unitPrice)));
    }

    /** Sets a user's coin balance (test code). */
    public void setBalance(String userId, long coins) {
        mBalances.put(userId, coins);
    }

    /** Test code: sign the replies from now on with a wrong key, as a forged server would. */
    public void tamperReplies(boolean tamper) {
        mTamperReplies = tamper;
    }

    /** A failed API call: HTTP status and the reply {"code":..,"message":..}. */
    static class ApiError extends Exception {
        final int status;
        final org.json.JSONObject reply;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            reply = new org.json.JSONObject(Map.of("code", code, "message", message));
        }
    }

    /**
     * /api/v1.0/ACTION, OAuth-signed (3-legged for the user/me actions). Codes of failed calls: 401
     * a bad signature, 10400 bad input, 10401 no user token, 20402 too few coins, 20403 a missing
     * permission (with resolve_url), 20404 nothing of that name, 20409 not uncommitted.
     */
    private void api(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        Signer signer = checkSignature(exchange, body);
        String action = exchange.getRequestURI().getPath().substring("/api/v1.0/".length());
        boolean get = exchange.getRequestMethod().equalsIgnoreCase("GET");
        Map<String, String> query = new HashMap<String, String>();
        for (String[] param : requestParams(exchange, body)) {
            query.put(param[0], param[1]);
        }
        java.util.regex.Matcher m;
        try {
            if (signer == null) {
                throw new ApiError(401, 401, "invalid signature");
            }
            org.json.JSONObject reply;
            if (get && action.equals("payment/app/shop")) {
                reply = shop(query);
            } else if (get && (m = match("payment/app/shop/item/([^/]+)", action)) != null) {
                reply = new org.json.JSONObject().put("entry", shopItem(m.group(1)));
            } else if (!get && action.equals("payment/user/me/app/consume/:create")) {
                reply = new org.json.JSONObject().put("entry", createConsume(me(signer), new org.json.JSONObject(body)));
            } else if (!get && (m = match("payment/user/me/app/consume/([^/]+)/:commit", action)) != null) {
                reply = new org.json.JSONObject().put("entry", commitConsume(me(signer), m.group(1),
                        new org.json.JSONObject(body).getString("callback_url")));
            } else if (get && (m = match("payment/user/([^/]+)/app/consume/([^/]+)", action)) != null) {
                reply = new org.json.JSONObject().put("entry", consume(m.group(1), m.group(2)));
            } else if (!get && action.equals("user/me/permission/:update")) {
                reply = new org.json.JSONObject().put("entry", updatePermission(me(signer),
                        new org.json.JSONObject(body).getJSONObject("permission")));
            } else if (get && (m = match("user/me/permission/([^/]+)", action)) != null) {
                reply = new org.json.JSONObject().put("entry", new org.json.JSONObject().put("user", me(signer))
                        .put("app", CoreData.get("applicationId")).put("access", access(me(signer), scope(m.group(1)))));
            } else if (!get && action.equals("user/me/request/:create")) {
                reply = new org.json.JSONObject().put("entry", sendRequest(me(signer), new org.json.JSONObject(body)));
            } else {
                throw new ApiError(404, 20404, "no such api: " + action);
            }
            signedReply(exchange, signer, 200, reply.put("result", "OK"));
        } catch (ApiError e) {
            signedReply(exchange, signer, e.status, e.reply);
        } catch (org.json.JSONException | RuntimeException e) {
            signedReply(exchange, signer, 400, new ApiError(400, 10400, "bad input: " + e.getMessage()).reply);
        }
    }

    private static java.util.regex.Matcher match(String pattern, String action) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(pattern).matcher(action);
        return m.matches() ? m : null;
    }

    private static String me(Signer signer) throws ApiError {
        if (signer.userId == null) {
            throw new ApiError(401, 10401, "a user token is needed");
        }
        return signer.userId;
    }

    /** A page of the shop; the reply names offset and limit when the query gave them, and has_more. */
    private org.json.JSONObject shop(Map<String, String> query) throws org.json.JSONException {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        List<org.json.JSONObject> items;
        synchronized (mShopItems) {
            items = new ArrayList<org.json.JSONObject>(mShopItems.values());
        }
        org.json.JSONArray page = new org.json.JSONArray();
        for (int i = Math.max(offset, 0); i < Math.min(offset + limit, items.size()); i++) {
            page.put(items.get(i));
        }
        org.json.JSONObject reply = new org.json.JSONObject().put("entry", new org.json.JSONObject().put("shop_items", page))
                .put("has_more", offset + limit < items.size());
        for (String name : new String[] {"offset", "limit"}) {
            if (query.containsKey(name)) {
                reply.put(name, Integer.parseInt(query.get(name)));
            }
        }
        return reply;
    }

    private org.json.JSONObject shopItem(String shopItemId) throws ApiError {
        org.json.JSONObject item = mShopItems.get(shopItemId);
        if (item == null) {
            throw new ApiError(404, 20404, "no such shop item: " + shopItemId);
        }
        return item;
    }

    /**
     * Creates an uncommitted consume of payment_items, or of shop_items (one unit an id); an item
     * of the shop is priced as the shop prices it, and a price below 0 or a quantity below 1 is refused.
     */
    private org.json.JSONObject createConsume(String userId, org.json.JSONObject input) throws ApiError, org.json.JSONException {
        org.json.JSONArray items = input.optJSONArray("payment_items");
        if (items == null) {
            org.json.JSONArray ids = input.getJSONArray("shop_items");
            items = new org.json.JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                items.put(new org.json.JSONObject(shopItem(ids.getString(i)).toString()).put("quantity", 1));
            }
        }
        for (int i = 0; i < items.length(); i++) {
            org.json.JSONObject item = items.getJSONObject(i);
            org.json.JSONObject shopItem = mShopItems.get(item.optString("shop_item_id"));
            if (shopItem != null) {
                item.put("unit_price", shopItem.getDouble("unit_price"));
            }
            if (item.getDouble("unit_price") < 0 || item.getInt("quantity") < 1) {
                throw new ApiError(400, 10400, "bad unit_price or quantity: " + item);
            }
        }
        String consumeId = UUID.randomUUID().toString().replace("-", "");
        org.json.JSONObject consume = new org.json.JSONObject().put("consume_id", consumeId).put("status", 1)
                .put("payment_items", items);
        mConsumes.put(consumeId, new Object[] {userId, consume});
        return new org.json.JSONObject(consume.toString()).put("user", new org.json.JSONObject().put("user_status", mUserStatuses.getOrDefault(userId, 0))
                .put("iab_app_id", CoreData.get("applicationId")).put("balance", mBalances.getOrDefault(userId, 0L)));
    }

    /**
     * Pays an uncommitted consume of the user from the balance: status 2 (succeeded); a cancelled
     * or expired one is answered as it is, and one of a total of 0 or less is refused.
     */
    private synchronized org.json.JSONObject commitConsume(String userId, String consumeId, String callbackUrl) throws ApiError, org.json.JSONException {
        org.json.JSONObject consume = consume(userId, consumeId);
        if (consume.getInt("status") == 3 || consume.getInt("status") == 4) {
            return consume;
        }
        if (consume.getInt("status") != 1) {
            throw new ApiError(409, 20409, "not uncommitted: " + consumeId);
        }
        double total = 0;
        org.json.JSONArray items = consume.getJSONArray("payment_items");
        for (int i = 0; i < items.length(); i++) {
            total += items.getJSONObject(i).getDouble("unit_price") * items.getJSONObject(i).getInt("quantity");
        }
        if (total <= 0) {
            throw new ApiError(400, 10400, "nothing to pay: " + consumeId);
        }
        long balance = mBalances.getOrDefault(userId, 0L);
        if (balance < total) {
            throw new ApiError(402, 20402, "too few coins: " + balance + " < " + total);
        }
        mBalances.put(userId, balance - (long) Math.ceil(total));
        return consume.put("status", 2).put("callback_url", callbackUrl);
    }

    private org.json.JSONObject consume(String userId, String consumeId) throws ApiError {
        Object[] consume = mConsumes.get(consumeId);
        if (consume == null || !consume[0].equals(userId)) {
            throw new ApiError(404, 20404, "no such consume of user " + userId + ": " + consumeId);
        }
        return (org.json.JSONObject) consume[1];
    }

    private static String scope(String scope) throws ApiError {
        if (!java.util.Arrays.asList(net.talveren.asdk.core.apinet.permission.PermissionConst.Scope.LIST).contains(scope)) {
            throw new ApiError(404, 20404, "no such scope: " + scope);
        }
        return scope;
    }

    private String access(String userId, String scope) {
        return mPermissions.computeIfAbsent(userId, k -> new ConcurrentHashMap<String, String>()).getOrDefault(scope, "NONE");
    }

    /** Sets each scope given to ALLOW, DENY or NONE; answers the settings given. */
    private org.json.JSONObject updatePermission(String userId, org.json.JSONObject permission) throws ApiError, org.json.JSONException {
        List<String> scopes = new ArrayList<String>();
        for (java.util.Iterator<String> names = permission.keys(); names.hasNext(); ) {
            scopes.add(names.next());
        }
        for (String scope : scopes) {
            if (!List.of("ALLOW", "DENY", "NONE").contains(permission.getString(scope(scope)))) {
                throw new ApiError(400, 10400, "bad access for " + scope);
            }
        }
        for (String scope : scopes) {
            access(userId, scope);
            mPermissions.get(userId).put(scope, permission.getString(scope));
        }
        return permission;
    }

    /** Sends a request (title and body needed) once the user allows the "request" scope. */
    private org.json.JSONObject sendRequest(String userId, org.json.JSONObject input) throws ApiError, org.json.JSONException {
        if (!access(userId, "request").equals("ALLOW")) {
            String key = UUID.randomUUID().toString().replace("-", "");
            mResolves.put(key, new String[] {userId, "request"});
            ApiError error = new ApiError(403, 20403, "permission needed: request");
            error.reply.put("resolve_url", getUrl() + "/permission/resolve?key=" + key);
            throw error;
        }
        return new org.json.JSONObject().put("request_id", UUID.randomUUID().toString().replace("-", ""))
                .put("from_user_id", userId).put("title", input.getString("title")).put("body", input.getString("body"))
                .put("list_type", input.optString("list_type", "all")).put("to_user_ids", input.optString("to_user_ids", ""));
    }

    /** GET /permission/resolve?key=K, the page a resolve_url names: the user allows the scope. */
    private void resolvePermission(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String[] resolve = query == null || !query.startsWith("key=") ? null : mResolves.remove(query.substring(4));
        if (resolve == null) {
            send(exchange, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
            return;
        }
        access(resolve[0], resolve[1]);
        mPermissions.get(resolve[0]).put(resolve[1], "ALLOW");
        send(exchange, 200, "text/html; charset=utf-8", ("<html><body>" + resolve[1] + ": allowed</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends an API reply with X-GREE-Authorization as ApiNetRequest checks it: HMAC-SHA1 over
     * METHOD&enc(URL)&enc(params), params being the request's query (percent-encoded, as it signs),
     * the reply's body hash, consumer key, nonce, timestamp and, for a request signed with a user's
     * token, that token (whose secret joins the key).
     */
    private void signedReply(HttpExchange exchange, Signer signer, int status, org.json.JSONObject reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        String token = signer == null ? null : signer.token;
        try {
            Map<String, String> params = new TreeMap<String, String>();
            for (String[] param : requestParams(exchange, "")) {
                params.put(encode(param[0]), encode(param[1]));
            }
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            params.put("oauth_body_hash", encode(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body))));
            params.put("oauth_consumer_key", encode(CoreData.get("consumerKey")));
            params.put("oauth_nonce", nonce);
            params.put("oauth_signature_method", "HMAC-SHA1");
            params.put("oauth_timestamp", timestamp);
            params.put("oauth_version", "1.0");
            if (token != null) {
                params.put("oauth_token", encode(token));
            }
            List<String> pairs = new ArrayList<String>();
            for (Map.Entry<String, String> param : params.entrySet()) {
                pairs.add(param.getKey() + "=" + param.getValue());
            }
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host").toLowerCase() + exchange.getRequestURI().getRawPath();
            String base = exchange.getRequestMethod().toUpperCase() + "&" + encode(url) + "&" + encode(String.join("&", pairs));
            Mac mac = Mac.getInstance("HmacSHA1");
            String key = encode(CoreData.get("consumerSecret")) + "&" + (token == null ? "" : encode(mTokens.get(token)[0]));
            mac.init(new SecretKeySpec((mTamperReplies ? "forged" + key : key).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            putExactHeader(exchange.getResponseHeaders(), "X-GREE-Authorization", "oauth_nonce=\"" + nonce
                    + "\",oauth_timestamp=\"" + timestamp + "\",oauth_signature_method=\"HMAC-SHA1\",oauth_signature=\""
                    + encode(signature) + "\"");
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        send(exchange, status, "application/json; charset=utf-8", body);
    }

    /**
     * The JDK server writes a header name with only its first letter upper case
     * ("X-gree-authorization"), while ApiNetRequest looks the reply's header up by its exact name;
     * so the name goes into the server's header map as it is.
     */
    @SuppressWarnings("unchecked")
    private static void putExactHeader(com.sun.net.httpserver.Headers headers, String name, String value) throws IOException {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            java.lang.reflect.Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            long offset = (Long) unsafeClass.getMethod("objectFieldOffset", java.lang.reflect.Field.class)
                    .invoke(unsafe, com.sun.net.httpserver.Headers.class.getDeclaredField("map"));
            Map<String, List<String>> map = (Map<String, List<String>>) unsafeClass.getMethod("getObject", Object.class, long.class)
                    .invoke(unsafe, headers, offset);
            map.put(name, Collections.singletonList(value));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    // wallet

    /** user id -> 0 valid, 1 under age, 2 no birthday; 0 unless test code sets it. */
    private final Map<String, Integer> mUserStatuses = new ConcurrentHashMap<String, Integer>();
    /** file name -> content of the wallet's resource files. */
    private final Map<String, String> mWalletFiles = new ConcurrentHashMap<String, String>(Map.of(
            "history.html", "<html><body><h1>Coin history</h1></body></html>",
            "products.json", "{\"products\":[{\"product_id\":\"coin100\",\"coins\":100},{\"product_id\":\"coin500\",\"coins\":500}]}"));
    private final java.util.concurrent.atomic.AtomicInteger mWalletIndexFailures = new java.util.concurrent.atomic.AtomicInteger();
    private final java.util.concurrent.atomic.AtomicInteger mWalletIndexRequests = new java.util.concurrent.atomic.AtomicInteger();

    /** Marks a user under age (1) or without a birthday (2), or valid (0) (test code). */
    public void setUserStatus(String userId, int status) {
        mUserStatuses.put(userId, status);
    }

    /** Adds a file to the wallet's resource index (test code). */
    public void putWalletResource(String name, String content) {
        mWalletFiles.put(name, content);
    }

    /** The next times requests of the wallet's resource index fail with 503 (test code). */
    public void failWalletIndex(int times) {
        mWalletIndexFailures.set(times);
    }

    public int getWalletIndexRequests() {
        return mWalletIndexRequests.get();
    }

    public long getBalance(String userId) {
        return mBalances.getOrDefault(userId, 0L);
    }

    /**
     * The user's uncommitted consumes get the status: 3 cancelled, 4 expired (test code); a commit
     * of one of them answers it as it is.
     */
    public void setUncommittedConsumes(String userId, int status) throws org.json.JSONException {
        for (Object[] consume : mConsumes.values()) {
            org.json.JSONObject entry = (org.json.JSONObject) consume[1];
            if (consume[0].equals(userId) && entry.getInt("status") == 1) {
                entry.put("status", status);
            }
        }
    }

    /**
     * GET, 3-legged, ?productId&purchaseDate&appVersion&verifyType&judgeType: whether the user may
     * buy, {"entry":{"user_id","user_status"}}, with title, message and cause when not (status 1
     * under age, 2 no birthday).
     */
    private void userStatus(HttpExchange exchange) throws IOException, org.json.JSONException {
        String body = readBody(exchange);
        String user = signedUser(exchange, body);
        if (user == null) {
            return;
        }
        Map<String, String> query = new HashMap<String, String>();
        for (String[] param : requestParams(exchange, body)) {
            query.put(param[0], param[1]);
        }
        for (String name : new String[] {"productId", "purchaseDate", "appVersion", "verifyType", "judgeType"}) {
            if (!query.containsKey(name)) {
                sendJson(exchange, 400, new org.json.JSONObject().put("error", name + " is required"));
                return;
            }
        }
        int status = mUserStatuses.getOrDefault(user, 0);
        org.json.JSONObject entry = new org.json.JSONObject().put("user_id", user).put("user_status", String.valueOf(status));
        if (status == 1) {
            entry.put("title", "Under age").put("message", "Users under age need a parent's consent to buy coins.").put("cause", "under_age");
        } else if (status == 2) {
            entry.put("title", "No birthday").put("message", "Register your birthday before buying coins.").put("cause", "no_birthday");
        }
        sendJson(exchange, 200, new org.json.JSONObject().put("entry", entry));
    }

    /** GET: {"html":{name: URL}, "data":{name: URL}} of the wallet's resource files. */
    private void walletIndex(HttpExchange exchange) throws IOException, org.json.JSONException {
        mWalletIndexRequests.incrementAndGet();
        if (mWalletIndexFailures.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
            sendJson(exchange, 503, new org.json.JSONObject().put("error", "try again later"));
            return;
        }
        org.json.JSONObject html = new org.json.JSONObject();
        org.json.JSONObject data = new org.json.JSONObject();
        for (String name : mWalletFiles.keySet()) {
            (name.endsWith(".html") ? html : data).put(name, getUrl() + "/wallet/resource/files/" + encode(name));
        }
        sendJson(exchange, 200, new org.json.JSONObject().put("html", html).put("data", data));
    }

    private void walletFile(HttpExchange exchange) throws IOException {
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/wallet/resource/files/".length()), StandardCharsets.UTF_8);
        String content = mWalletFiles.get(name);
        if (content == null) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, name.endsWith(".html") ? "text/html; charset=utf-8" : "application/json", content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GET ?app_id&context&user_id: the page that signs the game's user in again: the install the
     * context names (a uuid this server issued) is that user's from now on, and a link leads to the
     * app's start-authorization scheme, whose request token that user then authorizes.
     */
    private void reloginPage(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange, "");
        if (query.get("user_id") == null || query.get("app_id") == null) {
            send(exchange, 400, "text/plain", "app_id and user_id are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (query.get("context") != null && mUuids.contains(query.get("context"))) {
            mContextUsers.put(query.get("context"), query.get("user_id"));
            mUserGrades.putIfAbsent(query.get("user_id"), 1);
        }
        send(exchange, 200, "text/html; charset=utf-8", ("<html><body>Sign in again as user " + query.get("user_id")
                + " to buy coins for application " + query.get("app_id") + ". <a href=\"greeapp" + query.get("app_id")
                + "://start/request\">Sign in</a></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** GET ?app_id: the web sign-out page; ends the browser session (cookie gssid). */
    private void logoutPage(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Set-Cookie", "gssid=; Max-Age=0; Path=/");
        send(exchange, 200, "text/html; charset=utf-8", "<html><body>Signed out.</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    // web app

    /**
     * GET /webapp/image.png?w=W&h=H&left=AARRGGBB&right=AARRGGBB: a PNG image W x H whose left
     * half has the colour left and whose right half has the colour right (hex ARGB).
     */
    private void webAppImage(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange, null);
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

    // sign-in

    /** The package of the platform's own app, the one app of the sign-on list. */
    private static final String SSO_APP_PACKAGE = "net.talveren.platform";
    private final java.util.Set<String> mUuids = ConcurrentHashMap.newKeySet();
    /** uuid (the "context" the SDK sends) -> the id of the user signed in on that install. */
    private final Map<String, String> mContextUsers = new ConcurrentHashMap<String, String>();
    /** user id -> grade (1 lite, 2 and 3 full users). */
    private final Map<String, Integer> mUserGrades = new ConcurrentHashMap<String, Integer>();
    private final java.util.concurrent.atomic.AtomicInteger mNextUserId = new java.util.concurrent.atomic.AtomicInteger(2001);
    /** request token -> what its request carried, and the user who authorized it. */
    private final Map<String, RequestToken> mRequestTokens = new ConcurrentHashMap<String, RequestToken>();

    static class RequestToken {
        String secret;
        String callback;
        boolean lite;
        String context;
        int grade;
        String verifier;
        String userId;
    }

    private static Map<String, String> params(HttpExchange exchange, String body) {
        Map<String, String> params = new HashMap<String, String>();
        for (String[] param : requestParams(exchange, body)) {
            params.put(param[0], param[1]);
        }
        return params;
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    private String newUser(int grade) {
        String userId = String.valueOf(mNextUserId.getAndIncrement());
        mUserGrades.put(userId, grade);
        return userId;
    }

    /** GET, 2-legged: a new uuid for an install. */
    private void generateUuid(HttpExchange exchange) throws IOException {
        if (checkSignature(exchange, readBody(exchange)) == null) {
            sendJson(exchange, 401, "{\"error\":\"invalid signature\"}");
            return;
        }
        String uuid = UUID.randomUUID().toString();
        mUuids.add(uuid);
        sendJson(exchange, 200, "{\"entry\":{\"uuid\":" + quote(uuid) + "}}");
    }

    /**
     * GET ?app_id&ui=none&context: signs the install's lite user in (making one for a new install)
     * and sends on to the session page; an install whose user is a full user (grade 2 or more) must
     * choose its account on a page, so it goes to the app's choose-account scheme. GET ?app_id&uuid
     * is that page: a link to the app's start-authorization scheme, whose request token the
     * install's user then authorizes.
     */
    private void enterAsLiteUser(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange, readBody(exchange));
        boolean ui = !"none".equals(params.get("ui"));
        String context = params.get(ui ? "uuid" : "context");
        if (context == null || !mUuids.contains(context)) {
            sendJson(exchange, 400, "{\"error\":\"unknown context\"}");
            return;
        }
        String userId = mContextUsers.get(context);
        if (ui) {
            page(exchange, 200, "<a href=\"greeapp" + params.get("app_id") + "://start/request\">Continue</a>");
            return;
        }
        if (userId != null && mUserGrades.get(userId) >= 2) {
            redirect(exchange, "greeapp" + params.get("app_id") + "://choose-account");
            return;
        }
        if (userId == null) {
            userId = newUser(1);
            mContextUsers.put(context, userId);
        }
        redirect(exchange, getUrl() + "/auth/lite_user_session?app_id=" + params.get("app_id") + "&user_id=" + userId);
    }

    /** GET ?app_id&user_id&context: the lite user's web session, then the app's start-authorization scheme. */
    private void liteUserSession(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange, readBody(exchange));
        String userId = params.get("user_id");
        if (userId == null || !userId.equals(mContextUsers.get(params.get("context")))) {
            sendJson(exchange, 400, "{\"error\":\"no such user on this install\"}");
            return;
        }
        exchange.getResponseHeaders().add("Set-Cookie", "gssid=" + UUID.randomUUID() + "; Path=/");
        redirect(exchange, "greeapp" + params.get("app_id") + "://start/request");
    }

    /** POST, 2-legged with oauth_callback; query context, lite_user, target_grade: a request token. */
    private void requestToken(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        Map<String, String> oauth = oauthParams(exchange.getRequestHeaders().getFirst("Authorization"));
        if (checkSignature(exchange, body) == null || oauth.get("oauth_callback") == null) {
            sendJson(exchange, 401, "{\"error\":\"invalid signature\"}");
            return;
        }
        Map<String, String> params = params(exchange, body);
        RequestToken request = new RequestToken();
        request.secret = UUID.randomUUID().toString().replace("-", "");
        request.callback = oauth.get("oauth_callback");
        request.lite = "1".equals(params.get("lite_user"));
        request.context = params.get("context");
        request.grade = params.containsKey("target_grade") ? Integer.parseInt(params.get("target_grade")) : 1;
        String token = UUID.randomUUID().toString().replace("-", "");
        mRequestTokens.put(token, request);
        send(exchange, 200, "application/x-www-form-urlencoded", ("oauth_token=" + token + "&oauth_token_secret="
                + request.secret + "&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GET ?oauth_token (the page a browser or app shows): a lite request token is authorized by the
     * install's lite user, and denied when the install has none; any other by the install's user
     * raised to the grade asked for, or a new user of that grade. Then the callback with the verifier.
     */
    private void authorizeToken(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange, readBody(exchange));
        String token = params.get("oauth_token");
        RequestToken request = token == null ? null : mRequestTokens.get(token);
        if (request == null) {
            sendJson(exchange, 400, "{\"error\":\"unknown request token\"}");
            return;
        }
        String userId = request.context == null ? null : mContextUsers.get(request.context);
        if (request.lite && userId == null) {
            redirect(exchange, request.callback + "?denied=" + token);
            return;
        }
        if (!request.lite) {
            if (userId == null) {
                userId = newUser(request.grade);
                if (request.context != null) {
                    mContextUsers.put(request.context, userId);
                }
            }
            mUserGrades.put(userId, Math.max(mUserGrades.getOrDefault(userId, 1), request.grade));
        }
        request.userId = userId;
        request.verifier = UUID.randomUUID().toString().replace("-", "");
        redirect(exchange, request.callback + "?oauth_token=" + token + "&oauth_verifier=" + request.verifier);
    }

    /** POST, signed with an authorized request token and its oauth_verifier: the user's access token. */
    private void accessToken(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        Map<String, String> oauth = oauthParams(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = oauth.get("oauth_token");
        RequestToken request = token == null ? null : mRequestTokens.get(token);
        boolean signed = false;
        if (request != null) {
            mTokens.put(token, new String[] {request.secret, null});
            signed = checkSignature(exchange, body) != null;
            mTokens.remove(token);
        }
        if (!signed || request.userId == null || !request.verifier.equals(oauth.get("oauth_verifier"))) {
            sendJson(exchange, 401, "{\"error\":\"access token refused\"}");
            return;
        }
        mRequestTokens.remove(token);
        String[] access = issueToken(request.userId);
        send(exchange, 200, "application/x-www-form-urlencoded", ("oauth_token=" + access[0] + "&oauth_token_secret="
                + access[1] + "&user_id=" + request.userId).getBytes(StandardCharsets.UTF_8));
    }

    /** The user of a 3-legged request, or null after answering 401. */
    private String signedInUser(HttpExchange exchange) throws IOException {
        Signer signer = checkSignature(exchange, readBody(exchange));
        if (signer == null || signer.userId == null) {
            sendJson(exchange, 401, "{\"error\":\"not signed in\"}");
            return null;
        }
        return signer.userId;
    }

    private void appStart(HttpExchange exchange) throws IOException {
        String userId = signedInUser(exchange);
        if (userId != null) {
            sendJson(exchange, 200, "{\"entry\":{\"user_id\":" + quote(userId) + "}}");
        }
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        String userId = signedInUser(exchange);
        if (userId != null) {
            sendJson(exchange, 200, "{\"entry\":{\"id\":" + quote(userId) + ",\"nickname\":" + quote("user" + userId)
                    + ",\"userGrade\":" + mUserGrades.getOrDefault(userId, 1) + "}}");
        }
    }

    /** GET, 2-legged, ?context: the apps that can sign an install on. */
    private void appList(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange, "");
        if (checkSignature(exchange, readBody(exchange)) == null || !mUuids.contains(params.get("context"))) {
            sendJson(exchange, 401, "{\"error\":\"invalid request\"}");
            return;
        }
        sendJson(exchange, 200, "{\"entry\":[{\"package\":" + quote(SSO_APP_PACKAGE) + "}]}");
    }

    /** POST, 3-legged: revokes the access token. */
    private void logout(HttpExchange exchange) throws IOException {
        String userId = signedInUser(exchange);
        if (userId != null) {
            mTokens.remove(oauthParams(exchange.getRequestHeaders().getFirst("Authorization")).get("oauth_token"));
            sendJson(exchange, 200, "{\"entry\":{\"user_id\":" + quote(userId) + "}}");
        }
    }

    /** POST, 3-legged, ?target_grade=2 or 3: raises the user's grade. */
    private void upgrade(HttpExchange exchange) throws IOException {
        String userId = signedInUser(exchange);
        if (userId == null) {
            return;
        }
        String grade = params(exchange, "").get("target_grade");
        if (!"2".equals(grade) && !"3".equals(grade)) {
            sendJson(exchange, 400, "{\"error\":\"invalid grade\"}");
            return;
        }
        mUserGrades.put(userId, Math.max(mUserGrades.getOrDefault(userId, 1), Integer.parseInt(grade)));
        sendJson(exchange, 200, "{\"entry\":{\"userGrade\":" + mUserGrades.get(userId) + "}}");
    }

    /** GET, 3-legged: a new web session id for the user, also as the cookie gssid. */
    private void session(HttpExchange exchange) throws IOException {
        String userId = signedInUser(exchange);
        if (userId != null) {
            String id = UUID.randomUUID().toString();
            exchange.getResponseHeaders().add("Set-Cookie", "gssid=" + id + "; Path=/");
            sendJson(exchange, 200, "{\"entry\":{\"gssid\":" + quote(id) + "}}");
        }
    }

    // migration

    /** migration code -> the id of the user whose account it moves to another install. */
    private final Map<String, String> mMigrationCodes = new ConcurrentHashMap<String, String>();

    /** Gives the user a migration code, as the setting form does on the user's install; returns it. */
    public String migrationCode(String userId) {
        String code = UUID.randomUUID().toString().substring(0, 8);
        mMigrationCodes.put(code, userId);
        return code;
    }

    private static void page(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The user signed in on the install the query's context names, or null. */
    private String contextUser(Map<String, String> params) {
        return params.get("context") == null ? null : mContextUsers.get(params.get("context"));
    }

    /** GET ?context: the setting form: a migration code for the install's user, and a link that closes the dialog. */
    private void migrationSettingForm(HttpExchange exchange) throws IOException {
        String userId = contextUser(params(exchange, readBody(exchange)));
        if (userId == null) {
            page(exchange, 400, "no user on this install");
            return;
        }
        page(exchange, 200, "<p>Migration code: <b>" + migrationCode(userId) + "</b></p><a href=\"greepopup://close\">Done</a>");
    }

    /** GET ?context: the account-migration page: a form that asks for the code, and a link that cancels. */
    private void migrationAccount(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange, readBody(exchange));
        if (contextUser(params) == null) {
            page(exchange, 400, "no user on this install");
            return;
        }
        page(exchange, 200, "<form action=\"/migration/move\"><input type=\"hidden\" name=\"context\" value=\""
                + params.get("context") + "\"><input name=\"code\"><button>Move the account here</button></form>"
                + "<a href=\"greepopup://close?result=cancel\">Cancel</a>");
    }

    /**
     * GET ?context&code: moves the code's account to the install, whose access tokens then belong to
     * that user; closes the dialog with result=success, or result=error for an unknown install or code.
     */
    private void moveAccount(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange, readBody(exchange));
        String from = contextUser(params);
        String to = params.get("code") == null ? null : mMigrationCodes.remove(params.get("code"));
        if (from == null || to == null) {
            redirect(exchange, "greepopup://close?result=error");
            return;
        }
        mContextUsers.put(params.get("context"), to);
        for (String[] token : mTokens.values()) {
            if (from.equals(token[1])) {
                token[1] = to;
            }
        }
        redirect(exchange, "greepopup://close?result=success");
    }

    // billing v1

    /** The market's order ids test code registered (paid), user id -> the orders committed, order id -> its user. */
    private final java.util.Set<String> mV1Orders = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> mV1Committed = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, String> mV1Owners = new ConcurrentHashMap<String, String>();

    /** Test code: the market's order with this id was paid, so a commit of it is taken. */
    public void registerV1Order(String orderId) {
        mV1Orders.add(orderId);
    }

    public List<String> getCommittedV1Orders(String userId) {
        return mV1Committed.getOrDefault(userId, Collections.emptyList());
    }

    /**
     * POST .../billing/v1/commit/@me with {"signed_data","signature"}, signed by the user: status 1
     * when the signature is the market stand-in's (Base64 of the data's SHA-256) and every order of
     * the signed data was registered, purchased (purchaseState 0) and not committed by another user
     * (the orders are the user's then), otherwise -3 (refused).
     */
    private synchronized void commitV1Orders(HttpExchange exchange) throws IOException, org.json.JSONException {
        String body = readBody(exchange);
        String user = signedUser(exchange, body);
        if (user == null) {
            return;
        }
        org.json.JSONObject input = new org.json.JSONObject(body);
        String signedData = input.getString("signed_data");
        org.json.JSONArray orders = new org.json.JSONObject(signedData).getJSONArray("orders");
        boolean taken;
        try {
            taken = orders.length() > 0 && input.optString("signature").equals(Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(signedData.getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        for (int i = 0; i < orders.length(); i++) {
            String orderId = orders.getJSONObject(i).getString("orderId");
            taken &= mV1Orders.contains(orderId) && orders.getJSONObject(i).optInt("purchaseState", -1) == 0
                    && mV1Owners.getOrDefault(orderId, user).equals(user);
        }
        if (taken) {
            List<String> mine = mV1Committed.computeIfAbsent(user, k -> Collections.synchronizedList(new ArrayList<String>()));
            for (int i = 0; i < orders.length(); i++) {
                String orderId = orders.getJSONObject(i).getString("orderId");
                mV1Owners.put(orderId, user);
                if (!mine.contains(orderId)) {
                    mine.add(orderId);
                }
            }
        }
        sendJson(exchange, 200, new org.json.JSONObject().put("entry", new org.json.JSONObject().put("status", taken ? 1 : -3)));
    }
}
