/*
 * Wraps one Apache HttpClient with its own single-connection manager. It uses plain sockets for
 * http, and for https it takes sockets from the platform's default SSL factory, turns on HTTPS
 * host-name checking and handshakes at once. Connect and socket-read timeouts are both 30 seconds.
 * A caller creates an instance, calls execute and then closes it, which shuts down the client and
 * its connection.
 */
package net.talveren.asdk.core.request;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * The SDK's HTTP connection: one client per instance, with bounded connect and read times. TLS
 * goes through the platform's own socket factory, which checks the host name.
 */
public class GreeHttpClient implements java.io.Closeable {
    /**
     * Milliseconds, used both for connecting and as the longest wait between data packets while
     * reading.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Makes the https sockets. A socket opened fresh and one layered over an existing connection
     * (as through a proxy tunnel) both pass through checked, so a certificate or host-name
     * mismatch fails the connection as an IOException.
     */
    private static final LayeredConnectionSocketFactory TLS = new LayeredConnectionSocketFactory() {
        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return SSLSocketFactory.getDefault().createSocket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                InetSocketAddress local, HttpContext context) throws IOException {
            // A socket is made here only when the connection manager passes null.
            Socket connected = socket != null ? socket : createSocket(context);
            if (local != null) {
                connected.bind(local);
            }
            connected.connect(remote, timeout);
            // The cast holds because createSocket takes its sockets from the SSL factory. checked
            // must follow connect, since a handshake needs a connected socket.
            return checked((SSLSocket) connected);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // true closes the underlying socket when the layered one is closed.
            return checked((SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true));
        }

        private Socket checked(SSLSocket socket) throws IOException {
            SSLParameters parameters = socket.getSSLParameters();
            // Without this, the default SSL socket checks the certificate chain but not that the
            // certificate names the host.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
            // Handshaking here makes a failed check surface from connecting rather than from the
            // first write.
            socket.startHandshake();
            return socket;
        }
    };

    private final CloseableHttpClient mClient;

    public GreeHttpClient() {
        this(true);
    }

    /** Without followRedirects a 3xx answer is returned as it is. */
    public GreeHttpClient(boolean followRedirects) {
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (!followRedirects) {
            // The builder follows redirects unless told not to.
            builder.disableRedirectHandling();
        }
        // BasicHttpClientConnectionManager keeps a single connection, so an instance runs one
        // request at a time.
        mClient = builder.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", TLS).build()))
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build())
            .build();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    /** Closes the connection; one client serves one request. */
    @Override
    public void close() throws IOException {
        mClient.close();
    }
}
