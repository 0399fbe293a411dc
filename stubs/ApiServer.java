/*
 * Stand-in for the app's server, which can't be had here: a small working replacement that holds
 * what users POST and answers PushService's two polls. Run with the JDK alone:
 *   java stubs/ApiServer.java [port]      (loopback only; default port 8791)
 * GET /v1/alerts answers the alerts it holds as a JSON array, newest first; GET /v1/family/chat
 * answers the family chat messages, oldest first. A POST of a JSON object to either path stores it
 * under the next id and answers it. It holds nothing at the start and takes any token.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApiServer {
    static final List<String> alerts = new ArrayList<>(), chat = new ArrayList<>();
    static int nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8791;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/alerts", ex -> handle(ex, "/v1/alerts", alerts, true));
        server.createContext("/v1/family/chat", ex -> handle(ex, "/v1/family/chat", chat, false));
        server.start();
        System.out.println("[api] listening on port " + port);
    }

    /** Items are kept oldest first, as posted; alerts are answered in reverse. */
    static synchronized void handle(HttpExchange ex, String path, List<String> items, boolean newestFirst) throws IOException {
        int status = 200;
        String body;
        if (!path.equals(ex.getRequestURI().getPath())) {
            status = 404; body = "{\"error\":\"not found\"}";
        } else if ("GET".equals(ex.getRequestMethod())) {
            List<String> list = new ArrayList<>(items);
            if (newestFirst) Collections.reverse(list);
            body = "[" + String.join(",", list) + "]";
        } else if ("POST".equals(ex.getRequestMethod())) {
            String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!in.startsWith("{") || !in.endsWith("}")) {
                status = 400; body = "{\"error\":\"a JSON object is expected\"}";
            } else {
                // The id goes last, so it replaces any id that the object brings.
                String fields = in.substring(1, in.length() - 1).trim();
                body = "{" + fields + (fields.isEmpty() ? "" : ",") + "\"id\":\"" + nextId++ + "\"}";
                items.add(body);
                System.out.println("[api] " + path + " stored " + body);
            }
        } else {
            status = 405; body = "{\"error\":\"GET or POST\"}";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
