package partner;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for the partner service. An account's first provisioning request registers it, pending;
 * the next gets its token.
 */
public class PartnerServer {

    private final static Gson GSON = new Gson();

    public final Path uploads = Files.createTempDirectory("partner-uploads");
    private final Properties queries = new Properties();
    private final HttpServer server = HttpServer.create();
    private final long processingSeconds;
    private final long syncIntervalSeconds;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> signedUploads = new HashMap<>();
    private final Map<String, Long> workflowsDoneAt = new HashMap<>();
    private final Map<String, Long> lastCommits = new HashMap<>();

    public PartnerServer(int port, String queriesFile, long processingSeconds, long syncIntervalSeconds) throws IOException {
        queries.load(Files.newBufferedReader(Path.of(queriesFile)));
        this.processingSeconds = processingSeconds;
        this.syncIntervalSeconds = syncIntervalSeconds;
        server.bind(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** port queriesFile */
    public static void main(String[] args) throws IOException {
        new PartnerServer(Integer.parseInt(args[0]), args[1], 0, 86400);
    }

    public String url() { return "http://localhost:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
        long now = System.currentTimeMillis() / 1000;
        Object data = Map.of();
        int status = 200;
        if (path.equals("/metadata")) {
            data = url();
        } else if (path.equals("/provisioning")) {
            String email = GSON.fromJson(new String(body), JsonObject.class).get("email").getAsString();
            if (tokens.putIfAbsent(email, UUID.randomUUID().toString()) != null) {
                data = Map.of("token", tokens.get(email), "domainUrl", url() + "/accounts/" + email);
            }
        } else if (signedUploads.containsKey(path)) {
            Files.write(uploads.resolve(signedUploads.remove(path) + ".parquet"), body);
        } else if (!tokens.containsValue(token)) {
            status = 401;
        } else if (path.equals("/queries")) {
            data = queries.stringPropertyNames().stream().map(name -> Map.of("name", name, "query", queries.getProperty(name))).toList();
        } else if (path.equals("/signed-urls")) {
            Map<String, String> urls = new HashMap<>();
            for (String name : GSON.fromJson(new String(body), String[].class)) {
                String uploadPath = "/upload/" + UUID.randomUUID();
                signedUploads.put(uploadPath, name);
                urls.put(name, url() + uploadPath);
            }
            data = urls;
        } else if (path.equals("/workflows")) {
            JsonObject commit = GSON.fromJson(new String(body), JsonObject.class);
            String workflowId = UUID.randomUUID().toString();
            status = commit.getAsJsonArray("files").asList().stream().allMatch(file -> Files.exists(uploads.resolve(file.getAsString() + ".parquet"))) ? 200 : 400;
            if (status == 200) {
                workflowsDoneAt.put(workflowId, now + processingSeconds);
                lastCommits.put(commit.get("orgId").getAsString(), now);
                data = Map.of("workflowId", workflowId);
            }
        } else if (workflowsDoneAt.containsKey(path.replace("/workflows/", ""))) {
            data = Map.of("status", now >= workflowsDoneAt.get(path.replace("/workflows/", "")) ? "COMPLETE" : "PROCESSING");
        } else if (path.equals("/sync")) {
            Long lastCommit = lastCommits.get(exchange.getRequestURI().getQuery().replace("orgId=", ""));
            data = Map.of("due", lastCommit == null || now - lastCommit >= syncIntervalSeconds);
        } else {
            status = 404;
        }
        byte[] answer = GSON.toJson(path.equals("/metadata") ? Map.of("apiUrl", data) : Map.of("data", data)).getBytes();
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
