/*
 * Stand-in for the Lighthouse API, which can't be had here: a small server on the JDK's own HTTP
 * server, listening on 127.0.0.1. It answers apps/fetch with the app file of the request's token,
 * keeps and prints every request, and answers {} to the rest.
 *
 * Start: java stubs/server/LighthouseServer.java [apps folder] [port]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class LighthouseServer {

    /** The port of the base URL in the library's resources */
    public static final int PORT = 8787;
    public static final String TOKEN_HEADER = "X-Api-Token";

    private static final List<String> TRACK_PATHS = Arrays.asList("/users/track", "/beacons/track", "/events/track");

    /** One request as it came in: its query parameters decoded, its body as sent */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String token;
        public final String body;

        Request(String method, String path, Map<String, String> query, String token, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.token = token;
            this.body = body;
        }
    }

    private final HttpServer mServer;
    private final File mAppsFolder;
    private final List<Request> mRequests = new CopyOnWriteArrayList<>();

    public LighthouseServer(File appsFolder, int port) throws IOException {
        mAppsFolder = appsFolder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/server/apps");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new LighthouseServer(folder, port).start();
        System.out.println("Stand-in Lighthouse API on http://127.0.0.1:" + port + "/, apps from " + folder);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The requests kept so far, oldest first */
    public List<Request> getRequests() {
        return mRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String token = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        mRequests.add(new Request(exchange.getRequestMethod(), path, query, token, body));
        System.out.println(exchange.getRequestMethod() + " " + path + " " + (body.isEmpty() ? query : body));

        File app = appFile(token);
        if (path.equals("/apps/fetch")) {
            if (app == null) {
                answer(exchange, 401, "{\"error\":\"unknown token\"}");
            } else if (!query.containsKey("user_id")) {
                answer(exchange, 400, "{\"error\":\"user_id is missing\"}");
            } else {
                answer(exchange, 200, Files.readString(app.toPath()));
            }
        } else if (TRACK_PATHS.contains(path) && app == null) {
            answer(exchange, 401, "{\"error\":\"unknown token\"}");
        } else {
            answer(exchange, 200, "{}");
        }
    }

    /** The app file of a token, or null for an unknown token */
    private File appFile(String token) {
        if (token == null || !token.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        File file = new File(mAppsFolder, token + ".json");
        return file.isFile() ? file : null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
