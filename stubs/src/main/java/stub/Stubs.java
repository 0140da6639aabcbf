package stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Stand-ins for the servers the gateway drives, for runs and tests on one machine: OpenStack's
 * identity, shared file system and network APIs, and an ONTAP storage system (REST and CLI over
 * SSH). Not the real servers: state lives in memory, every answer is computed from the requests
 * received, and all listen on 127.0.0.1 only. Each request and command is printed.
 * Start: mvn -f stubs/pom.xml compile exec:java (as root, for ports 22 and 80).
 */
public class Stubs {

    static final Gson GSON = new Gson();
    static final String HOST = "127.0.0.1";

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(args[0])) {
            settings.load(reader);
        }
        Ontap ontap = new Ontap(settings);
        OpenStack openStack = new OpenStack(settings, ontap);
        serve(5000, "/v3", openStack::identity);
        serve(8786, "/v2", openStack::share);
        serve(9696, "/v2.0", openStack::network);
        serve(80, "/api", ontap::rest);
        new OntapCli(settings, ontap).start(22);
        System.out.println("stand-ins ready");
    }

    /** What a route answers: a status, a JSON body (or null) and extra headers. */
    record Answer(int status, Object body, Map<String, String> headers) {
        Answer(int status, Object body) {
            this(status, body, Map.of());
        }
    }

    interface Route {
        Answer answer(String method, String path, Map<String, String> query, HttpExchange exchange, JsonObject body);
    }

    static void serve(int port, String context, Route route) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.createContext(context, handler(route));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static HttpHandler handler(Route route) {
        return exchange -> {
            try {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();
                System.out.printf("%d %s %s%s %s%n", exchange.getLocalAddress().getPort(), method, path,
                        exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery(),
                        text.contains("password") ? "(body with credentials)" : text);
                JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                Answer answer;
                synchronized (Stubs.class) {
                    answer = route.answer(method, path, query(exchange.getRequestURI().getRawQuery()), exchange, body);
                }
                answer.headers().forEach(exchange.getResponseHeaders()::add);
                byte[] out = answer.body() == null ? new byte[0] : GSON.toJson(answer.body()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(answer.status(), out.length == 0 ? -1 : out.length);
                try (OutputStream stream = exchange.getResponseBody()) {
                    stream.write(out);
                }
                System.out.printf("  -> %d %s%n", answer.status(), new String(out, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        };
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** A nested string member of a JSON object, or null where any step is missing. */
    static String member(JsonObject object, String... names) {
        for (int i = 0; i < names.length - 1; i++) {
            if (object == null || !object.has(names[i]) || !object.get(names[i]).isJsonObject()) {
                return null;
            }
            object = object.getAsJsonObject(names[i]);
        }
        String last = names[names.length - 1];
        return object == null || !object.has(last) || object.get(last).isJsonNull() ? null : object.get(last).getAsString();
    }
}
