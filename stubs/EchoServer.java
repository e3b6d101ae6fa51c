/*
 * Stand-in for the app's backend, which is not part of this project: JDK only, bound to localhost.
 * Run from the project root: java stubs/EchoServer.java [httpPort] [httpsPort] (8080 and 8443).
 * Under /api/ it answers 200 with a text report of what arrived: method, path with query, body,
 * the token and Cookie headers, and the session. A request without a JSESSIONID cookie starts a
 * session, which the reply sets. Other paths answer 404. HTTPS uses the self-signed localhost key
 * in stubs/localhost.p12, whose certificate is src/main/assets/zhengshu.cer.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EchoServer {
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;

        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/", EchoServer::handle);
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", EchoServer::handle);
        https.start();

        System.out.println("EchoServer listening on http://localhost:" + httpPort
                + " and https://localhost:" + httpsPort);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().startsWith("/api/")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String session = null;
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("JSESSIONID=")) {
                    session = part.trim().substring("JSESSIONID=".length());
                }
            }
        }
        if (session == null) {
            session = UUID.randomUUID().toString().replace("-", "");
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        }
        String report = "method: " + exchange.getRequestMethod() + "\n"
                + "path: " + exchange.getRequestURI() + "\n"
                + "body: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "\n"
                + "token: " + exchange.getRequestHeaders().getFirst("token") + "\n"
                + "cookie: " + cookie + "\n"
                + "session: " + session + "\n";
        byte[] bytes = report.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
