// Stand-in for the ad server, which can't be had here: a plain server on the JDK's HttpServer that
// serves the paths the SDK calls, with the suggestions of stubs/suggestions.json pointed at itself.
// It keeps a coin balance per device-imei header: a suggestion selected (its status set) and then
// reported done is credited once with its awardCoin. It answers 418 on the suggestion paths while
// developer-key is "bad-key" (no token yet), and prints one line a request. Start it in-process
// with start(port), or on its own with main.
// Compiled with the SDK, left out of its jar.
package adserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
    private static final String SUGGESTIONS = "/api/v1/suggestions/";

    /** One request as the server saw it. */
    public static class Request {
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Request(String path, Map<String, String> headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> balances = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> selected = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String base;
    private final JsonArray suggestions;

    private AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String data = new String(Files.readAllBytes(Paths.get("stubs", "suggestions.json")), StandardCharsets.UTF_8);
        suggestions = JsonParser.parseString(data.replace("{base}", base)).getAsJsonArray();
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the port, 0 for a free one. */
    public static AdServer start(int port) throws IOException {
        return new AdServer(port);
    }

    public String base() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("adserver: listening on " + adServer.base());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> headers = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
            headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        requests.add(new Request(path, headers, body));

        int status = 200;
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        String device = headers.get("device-imei");
        if (path.startsWith(SUGGESTIONS) && "bad-key".equals(headers.get("developer-key"))) {
            status = 418;
        } else if (path.equals(SUGGESTIONS)) {
            answer = suggestionList(device, JsonParser.parseString(body).getAsJsonObject());
        } else if (path.startsWith("/api/token/initiate/")) {
            answer = json("serverDate", System.currentTimeMillis(), "guid", UUID.randomUUID().toString());
        } else if (path.equals("/api/token/")) {
            JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
            if (sent.has("guid") && sent.has("secretKey"))
                answer = json("currentKey", sha256(sent.get("guid").getAsString() + sent.get("secretKey").getAsString()),
                        "validityDate", Instant.now().plus(1, ChronoUnit.DAYS).toString());
            else
                status = 400;
        } else if (path.equals("/media/logo.png")) {
            answer = Files.readAllBytes(Paths.get("stubs", "logo.png"));
        } else if (path.matches(SUGGESTIONS + "[0-9a-f-]+/status/")) {
            selected(device).add(path.split("/")[4]);
        } else if (!path.matches(SUGGESTIONS + "(video-extra-click|parallel-job)/done/")) {
            status = 404;
        }
        System.out.println("adserver: " + exchange.getRequestMethod() + " " + path + " -> " + status
                + " device-imei=" + device + " developer-key=" + headers.get("developer-key")
                + " customer-user-id=" + headers.get("customer-user-id") + " body=" + body);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Set<String> selected(String device) {
        return selected.computeIfAbsent(device, k -> ConcurrentHashMap.newKeySet());
    }

    /**
     * Credits the done suggestions the device had selected, once a selection, then lists the suggestions of
     * the asked type (all when none is asked) that award at least the asked minimum.
     */
    private byte[] suggestionList(String device, JsonObject sent) {
        if (sent.has("doneSuggestions")) {
            for (JsonElement id : sent.getAsJsonArray("doneSuggestions")) {
                JsonObject suggestion = find(id.getAsString());
                if (suggestion != null && selected(device).remove(id.getAsString()))
                    balances.merge(device, suggestion.get("awardCoin").getAsInt(), Integer::sum);
            }
        }
        int minimumAward = sent.has("minimumAward") ? sent.get("minimumAward").getAsInt() : 0;
        JsonArray list = new JsonArray();
        for (JsonElement element : suggestions) {
            JsonObject suggestion = element.getAsJsonObject();
            boolean typeMatches = !sent.has("type") || sent.get("type").getAsInt() == suggestion.get("type").getAsInt();
            if (typeMatches && suggestion.get("awardCoin").getAsInt() >= minimumAward)
                list.add(suggestion);
        }
        JsonObject answer = new JsonObject();
        answer.add("suggestions", list);
        answer.addProperty("userTapCoinAmount", balances.getOrDefault(device, 0));
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject find(String suggestionId) {
        for (JsonElement element : suggestions) {
            if (element.getAsJsonObject().get("suggestionId").getAsString().equals(suggestionId))
                return element.getAsJsonObject();
        }
        return null;
    }

    private static byte[] json(String key1, Object value1, String key2, Object value2) {
        Map<String, Object> map = new TreeMap<>();
        map.put(key1, value1);
        map.put(key2, value2);
        return new Gson().toJson(map).getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
