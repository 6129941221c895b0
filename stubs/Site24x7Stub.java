/*
 * STAND-IN, not the Site24x7 service: a small local server that plays the two endpoints the
 * appender calls, the log type config (GET /applog/logtype) and the upload (POST /upload), so that
 * the appender can run and be tested on a machine that cannot reach Site24x7. The JVM reaches it
 * through -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.
 *
 * Run: java -cp "target/dependency/*" stubs/Site24x7Stub.java <port> <apiKey> <logType> <config.json>
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;

public class Site24x7Stub {

    private final HttpServer server;
    // "apiKey/logType" to the config served for it; null serves 404 but still takes uploads.
    private final Map<String, String> logTypes = new HashMap<>();
    private final Map<String, List<JSONArray>> batches = new HashMap<>();

    public static void main(String[] args) throws IOException {
        new Site24x7Stub(Integer.parseInt(args[0]))
                .serve(args[1], args[2], Files.readString(Path.of(args[3])));
        System.err.println("Site24x7 stand-in listening on localhost:" + args[0]);
    }

    public Site24x7Stub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/applog/logtype", this::logType);
        server.createContext("/upload", this::upload);
        server.start();
    }

    public synchronized Site24x7Stub serve(String apiKey, String logType, String config) {
        logTypes.put(apiKey + "/" + logType, config);
        batches.put(apiKey + "/" + logType, new CopyOnWriteArrayList<>());
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The batches received under this key and log type, in order. */
    public synchronized List<JSONArray> batches(String apiKey, String logType) {
        return batches.get(apiKey + "/" + logType);
    }

    public void stop() {
        server.stop(0);
    }

    private void logType(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.putIfAbsent(parts[0], parts.length > 1 ? parts[1] : "");
        }
        String config;
        synchronized (this) {
            config = logTypes.get(query.get("deviceKey") + "/" + query.get("logType"));
        }
        if (config == null) {
            reply(exchange, 404, "{\"error\":\"unknown log type\"}");
        } else {
            reply(exchange, 200, config);
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        List<JSONArray> received = batches(exchange.getRequestHeaders().getFirst("X-DeviceKey"),
                exchange.getRequestHeaders().getFirst("X-LogType"));
        if (received == null) {
            reply(exchange, 401, "{\"error\":\"unknown device key or log type\"}");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        if (!String.valueOf(body.length).equals(exchange.getRequestHeaders().getFirst("Log-Size"))) {
            reply(exchange, 400, "{\"error\":\"Log-Size is not the size of the body\"}");
            return;
        }
        JSONArray records;
        try {
            records = new JSONArray(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            reply(exchange, 400, "{\"error\":\"body is not a JSON array\"}");
            return;
        }
        for (Object record : records) {
            System.out.println(record);
        }
        received.add(records);
        exchange.getResponseHeaders().set("x-uploadid", UUID.randomUUID().toString());
        reply(exchange, 200, "{}");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
