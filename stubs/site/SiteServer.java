/*
 * Stand-in for the servers the app talks to, answered on this machine over HTTPS with the
 * self-signed certificate that the build makes (the trust store given with
 * -Djavax.net.ssl.trustStore) and the host names that stubs/hosts points here. start() serves any
 * handler on port 443; site() is the stand-in site: the entry host assigns the site host with a
 * 302 and a cookie, the site page answers 200 and the first-open endpoint answers 200 and prints
 * the JSON it received.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {
    public static final String ENTRY_HOST = "entry.a567vip.example";
    public static final String SITE_HOST = "site.a567vip.example";

    private SiteServer() {
    }

    public static HttpsServer start(HttpHandler handler) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** The host name the request was sent to, without a port. */
    public static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "");
    }

    public static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Answers with a status, a body and header name/value pairs. */
    public static void reply(HttpExchange exchange, int status, String body, String... headers)
            throws IOException {
        for (int i = 0; i + 1 < headers.length; i += 2) {
            exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static HttpsServer site() throws Exception {
        return start(exchange -> {
            String host = host(exchange);
            if (host.equals(ENTRY_HOST)) {
                reply(exchange, 302, "", "Location", "https://" + SITE_HOST + "/",
                        "Set-Cookie", "entry_session=assigned; Domain=" + SITE_HOST + "; Path=/");
            } else if (host.equals(SITE_HOST)) {
                reply(exchange, 200, "<html><body>a567vip</body></html>", "Content-Type", "text/html");
            } else if (exchange.getRequestURI().getPath().endsWith("/firstOpen")) {
                System.out.println("first-open request: " + exchange.getRequestMethod() + " "
                        + exchange.getRequestURI() + " " + body(exchange));
                reply(exchange, 200, "{\"code\":0}", "Content-Type", "application/json");
            } else {
                reply(exchange, 404, "");
            }
        });
    }
}
