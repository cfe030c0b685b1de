// Stand-in for the campaigns and analytics server, which can't be had here: a small working server.
// Start: java stubs/GandalfServer.java <port> <config.json>. It issues tokens on auth and checks them,
// answers campaigns with the given file (read on every request), keeps and prints every event, and
// lists them on GET events.

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GandalfServer {
    private final HttpServer server;
    private final Path config;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    // Each POST it accepted as {path, body}, in the order they came.
    private final List<String[]> requests = new CopyOnWriteArrayList<>();

    public GandalfServer(int port, Path config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GandalfServer server = new GandalfServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Gandalf stub server on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every token it issued, so the next authorized request is answered 401. */
    public void revokeTokens() {
        tokens.clear();
    }

    /** The bodies posted to path, in the order they came. */
    public List<String> bodies(String path) {
        List<String> result = new ArrayList<>();
        for (String[] request : requests) {
            if (request[0].equals(path)) result.add(request[1]);
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (exchange.getRequestMethod().equals("GET") && path.equals("events")) {
            StringBuilder list = new StringBuilder("[");
            for (String[] request : requests) {
                if (!request[0].startsWith("events/")) continue;
                if (list.length() > 1) list.append(',');
                list.append("{\"event\":\"").append(request[0].substring(7)).append("\",\"body\":").append(request[1]).append('}');
            }
            answer(exchange, 200, list.append(']').toString());
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "{}");
            return;
        }
        if (path.equals("auth")) {
            requests.add(new String[] {path, body});
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(exchange, 200, "{\"token\":\"" + token + "\"}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            answer(exchange, 401, "{\"error\":\"unknown token\"}");
            return;
        }
        requests.add(new String[] {path, body});
        if (path.equals("campaigns")) {
            answer(exchange, 200, Files.readString(config));
        } else if (path.startsWith("events/")) {
            System.out.println("event " + path.substring(7) + ": " + body);
            answer(exchange, 200, "{}");
        } else {
            answer(exchange, 404, "{}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
