package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's and its maker's servers: one HTTPS server on 127.0.0.1:443, started in
 * the JVM of the tests and of the start. stubs/hosts maps the host names the code calls to
 * 127.0.0.1 (-Djdk.net.hosts.file), and the client trusts stubs/stub.p12
 * (-Djavax.net.ssl.trustStore). Each part's stand-in routes its host names here; a request goes to
 * the handler of its Host header.
 */
public final class StubServer {
    private static final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private StubServer() {
    }

    /** Starts the server once, with every part's routes. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        RankStub.install();
        ConfigStub.install();
        TrackStub.install();
        NtpStub.install();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/stub.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS", "SunJSSE");
        sslContext.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", StubServer::dispatch);
        server.start();
    }

    public static void route(String host, HttpHandler handler) {
        routes.put(host, handler);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        HttpHandler handler = host == null ? null : routes.get(host.replaceFirst(":\\d+$", ""));
        try {
            if (handler == null) {
                send(exchange, 404, new byte[0]);
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
