// Stands in for the vendor's licence server: refuses every registration and version request.
// Run: java stubs/licence-server/LicenceServer.java PORT   (listens on 127.0.0.1 only)
// Requests (Registration.java): POST /register (form code=...&udid=...), GET /latest?version=...
// Every answer is HTTP 403 with the body "refused"; each request is logged as one line on stdout.

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            System.out.println("refused " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            System.out.flush();
            byte[] body = "refused\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(403, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("licence stand-in listening on 127.0.0.1:" + port);
    }
}
