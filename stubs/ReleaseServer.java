// Stand-in for the releases server: serves the manifest of one APK file (its SHA-256 taken at start)
// and the file itself (read at each request) on a loopback port.
// Run alone: java stubs/ReleaseServer.java FILE PORT [VERSION]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

public final class ReleaseServer {
    public static final String MANIFEST_PATH = "/api/rejoin/releases/mobile";

    public static HttpServer start(Path apk, int port, String version) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk));
        String manifest = "{\"version\": \"" + version + "\", \"url\": \"/files/core.apk\", \"sha256\": \""
                + String.format("%064x", new BigInteger(1, digest)) + "\"}";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(MANIFEST_PATH, exchange -> send(exchange, manifest.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/files/core.apk", exchange -> send(exchange, Files.readAllBytes(apk)));
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : "1.0.0");
        System.out.println("Manifest at http://localhost:" + server.getAddress().getPort() + MANIFEST_PATH);
    }
}
