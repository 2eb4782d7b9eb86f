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

    // sign-in

    /** The package of the platform's own app, the one app of the sign-on list. */
    public static final String SSO_APP_PACKAGE = "net.talveren.platform";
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
     * choose its account on a page, so it goes to the app's choose-account scheme.
     */
    private void enterAsLiteUser(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange, readBody(exchange));
        String context = params.get("context");
        if (context == null || !mUuids.contains(context)) {
            sendJson(exchange, 400, "{\"error\":\"unknown context\"}");
            return;
        }
        String userId = mContextUsers.get(context);
        if (userId != null && mUserGrades.get(userId) >= 2) {
            redirect(exchange, "greeapp" + params.get("app_id") + "://choose-account");
            return;
        }
        if (!"none".equals(params.get("ui"))) {
            send(exchange, 200, "text/html", "<html><body>sign in</body></html>".getBytes(StandardCharsets.UTF_8));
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
}
