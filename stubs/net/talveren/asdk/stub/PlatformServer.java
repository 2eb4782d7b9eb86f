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
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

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
}
