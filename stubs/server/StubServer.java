/*
 * STAND-IN for the outside servers the app talks to. A single source file, run with
 *   java stubs/server/StubServer.java <data dir> <records dir> <keystore.p12> <password>
 * It listens on 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS, with the keystore's certificate);
 * a hosts file given to the app's JVM sends the code's fixed host names here. It answers from the
 * data files under <data dir> and writes what it receives under <records dir>:
 * - GET  /v3/users/me/orders?token=T   the ticket API: data/eventbrite/orders/T.json, 401 for an unknown token
 * - POST /api/Wristband.svc/register   the wristband registration: appends the JSON body to
 *                                      records/wristband_registrations.txt, 400 without its fields
 * - GET  /cue/...                      the CUE module's files: data/cue/... (the data JSON of an
 *                                      API key at /cue/apps/<key>/data.json, and the media it names)
 * - POST /cue/trivia/score             keeps a device's latest score per service
 * - POST /cue/trivia/leaderboard       the device's rank among the service's scores, {"rank","of"};
 *                                      404 while the device has no score, or until the service's
 *                                      ranking delay (data/cue/trivia/ranking_delays.properties)
 *                                      has passed since its first score
 * - POST /cue/trivia/user              appends the winner's details to records/user_details.txt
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static Path data;
    private static Path records;

    /** Scores by service id, then device id; and when each service got its first score. */
    private static final Map<Integer, Map<String, Long>> scores = new HashMap<>();
    private static final Map<Integer, Long> firstScoreTimes = new HashMap<>();
    private static final Properties rankingDelays = new Properties();

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[0]);
        records = Paths.get(args[1]);
        Files.createDirectories(records);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[2], args[3].toCharArray())));

        https.createContext("/v3/users/me/orders", StubServer::orders);
        https.createContext("/api/Wristband.svc/register", StubServer::registerWristband);
        http.createContext("/cue/", StubServer::cueFile);
        http.createContext("/cue/trivia/score", StubServer::submitScore);
        http.createContext("/cue/trivia/leaderboard", StubServer::leaderboard);
        http.createContext("/cue/trivia/user", StubServer::userDetails);
        try (java.io.Reader in = Files.newBufferedReader(data.resolve("cue/trivia/ranking_delays.properties"))) {
            rankingDelays.load(in);
        }

        http.start();
        https.start();
        System.out.println("stub server ready");
    }

    private static SSLContext sslContext(String keystore, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name) && parts.length == 2) {
                    return java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void orders(HttpExchange exchange) throws IOException {
        String token = query(exchange, "token");
        Path file = token == null || !token.matches("[A-Za-z0-9_-]+")
                ? null : data.resolve("eventbrite/orders/" + token + ".json");
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 401, "{\"error\":\"INVALID_AUTH\"}");
            return;
        }
        send(exchange, 200, Files.readString(file));
    }

    private static void registerWristband(HttpExchange exchange) throws IOException {
        String body = postBody(exchange);
        if (body == null || !body.contains("\"AppID\"") || !body.contains("\"UDID\"") || !body.contains("\"WristbandID\"")) {
            send(exchange, 400, "missing registration fields");
            return;
        }
        record("wristband_registrations.txt", body);
        send(exchange, 200, "OK");
    }

    /** Appends what was received, one line each, to a file under the records folder. */
    private static synchronized void record(String fileName, String body) throws IOException {
        Files.writeString(records.resolve(fileName), body.replace('\n', ' ') + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void cueFile(HttpExchange exchange) throws IOException {
        Path root = data.resolve("cue").toAbsolutePath().normalize();
        Path file = root.resolve(exchange.getRequestURI().getPath().substring("/cue/".length())).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "not found");
            return;
        }
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A top-level string or number field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static String postBody(HttpExchange exchange) throws IOException {
        return "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
    }

    private static void submitScore(HttpExchange exchange) throws IOException {
        String body = postBody(exchange);
        String service = body == null ? null : field(body, "serviceId");
        String device = body == null ? null : field(body, "deviceId");
        String score = body == null ? null : field(body, "score");
        if (service == null || device == null || score == null) {
            send(exchange, 400, "missing score fields");
            return;
        }
        synchronized (scores) {
            int serviceId = Integer.parseInt(service);
            scores.computeIfAbsent(serviceId, id -> new HashMap<>()).put(device, Long.parseLong(score));
            firstScoreTimes.putIfAbsent(serviceId, System.currentTimeMillis());
        }
        send(exchange, 200, "{\"status\":\"ok\"}");
    }

    private static void leaderboard(HttpExchange exchange) throws IOException {
        String body = postBody(exchange);
        String service = body == null ? null : field(body, "serviceId");
        String device = body == null ? null : field(body, "deviceId");
        if (service == null || device == null) {
            send(exchange, 400, "missing rank fields");
            return;
        }
        int serviceId = Integer.parseInt(service);
        long delay = Long.parseLong(rankingDelays.getProperty(service, "0"));
        int rank = 1;
        int of;
        synchronized (scores) {
            Map<String, Long> serviceScores = scores.get(serviceId);
            Long mine = serviceScores == null ? null : serviceScores.get(device);
            if (mine == null || System.currentTimeMillis() - firstScoreTimes.get(serviceId) < delay) {
                send(exchange, 404, "not ranked yet");
                return;
            }
            for (long other : serviceScores.values()) {
                if (other > mine) rank++;
            }
            of = serviceScores.size();
        }
        send(exchange, 200, "{\"rank\":" + rank + ",\"of\":" + of + "}");
    }

    private static void userDetails(HttpExchange exchange) throws IOException {
        String body = postBody(exchange);
        if (body == null || field(body, "name") == null || field(body, "email") == null
                || field(body, "phone") == null || field(body, "serviceId") == null) {
            send(exchange, 400, "missing user details");
            return;
        }
        record("user_details.txt", body);
        send(exchange, 200, "{\"status\":\"ok\"}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
