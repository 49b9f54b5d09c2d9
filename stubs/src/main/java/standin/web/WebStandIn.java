// Stand-in for the outside web services (AI model, mod registry, chat webhook, proxy check): one
// small HTTP server on 127.0.0.1 that plays the AI model's generateContent endpoint (answers from
// reply files in <folder>/ai/), the mod registry's version list and file download (the jars of
// <folder>/registry/, with their real SHA-512), the bug-report chat webhook (204, body printed),
// and the VPN/proxy check (GET /proxycheck/{ip}: "yes" for the addresses listed one a line in
// <folder>/proxy/vpn-ips.txt, else "no").
package standin.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class WebStandIn {

    private final HttpServer server;
    private final ExecutorService executor;
    private final File aiDir;
    private final File registryDir;
    private final File proxyDir;

    private WebStandIn(HttpServer server, ExecutorService executor, File folder) {
        this.server = server;
        this.executor = executor;
        this.aiDir = new File(folder, "ai");
        this.registryDir = new File(folder, "registry");
        this.proxyDir = new File(folder, "proxy");
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port), creating the folders it reads. */
    public static WebStandIn start(int port, File folder) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "web-standin");
                t.setDaemon(true);
                return t;
            });
            WebStandIn web = new WebStandIn(server, executor, folder);
            web.aiDir.mkdirs();
            web.registryDir.mkdirs();
            web.proxyDir.mkdirs();
            server.createContext("/", web::handle);
            server.setExecutor(executor);
            server.start();
            return web;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: WebStandIn PORT [FOLDER]");
            System.exit(2);
        }
        File folder = new File(args.length > 1 ? args[1] : "./standin-web");
        WebStandIn web = start(Integer.parseInt(args[0]), folder);
        System.out.println("[web] listening on http://127.0.0.1:" + web.port() + "/ (folder " + folder.getAbsolutePath() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (method.equals("POST") && path.endsWith(":generateContent")) {
                generateContent(ex);
            } else if (method.equals("GET") && path.startsWith("/v2/project/") && path.endsWith("/version")) {
                listVersions(ex, path.substring("/v2/project/".length(), path.length() - "/version".length()));
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                download(ex, path.substring("/files/".length()));
            } else if (method.equals("POST") && path.startsWith("/webhook/")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("[webhook] " + body);
                ex.sendResponseHeaders(204, -1);
            } else if (method.equals("GET") && path.startsWith("/proxycheck/")) {
                proxyCheck(ex, path.substring("/proxycheck/".length()));
            } else {
                System.out.println("[web] 404 " + method + " " + path);
                sendJson(ex, 404, error(404, "Not found: " + method + " " + path, "NOT_FOUND"));
            }
        } catch (RuntimeException e) {
            System.out.println("[web] 400 " + e.getMessage());
            sendJson(ex, 400, error(400, String.valueOf(e.getMessage()), "INVALID_ARGUMENT"));
        } finally {
            ex.close();
        }
    }

    // ---- AI model ----

    private void generateContent(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("x-goog-api-key");
        // The key is never checked: any non-empty x-goog-api-key header, or a key query parameter
        // with any value (even an empty one), lets the call through. The real service rejects keys
        // it does not know.
        if ((key == null || key.isEmpty()) && query(ex).get("key") == null) {
            System.out.println("[ai] 403 no API key");
            sendJson(ex, 403, error(403, "Method doesn't allow unregistered callers. Please use an API key.", "PERMISSION_DENIED"));
            return;
        }
        JsonObject request = JsonParser.parseString(
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        StringBuilder prompt = new StringBuilder();
        for (JsonElement content : request.getAsJsonArray("contents")) {
            for (JsonElement part : content.getAsJsonObject().getAsJsonArray("parts")) {
                JsonElement text = part.getAsJsonObject().get("text");
                if (text != null && text.isJsonPrimitive()) {
                    if (prompt.length() > 0) {
                        prompt.append('\n');
                    }
                    prompt.append(text.getAsString());
                }
            }
        }
        String shortPrompt = prompt.substring(0, Math.min(60, prompt.length())).replaceAll("[\\r\\n]+", " ");

        // The answer is the text of the first reply file, in name order, whose base name appears
        // as a whole word in the joined prompt, ignoring case. For example, a prompt holding "LAG"
        // picks lag.json ahead of default.json. The real endpoint generates its answer with a
        // model instead.
        File reply = pickReply(prompt.toString());
        if (reply == null) {
            System.out.println("[ai] no reply file (500) for " + shortPrompt);
            sendJson(ex, 500, error(500, "No reply file matches and no default.json in " + aiDir, "INTERNAL"));
            return;
        }
        String text = Files.readString(reply.toPath(), StandardCharsets.UTF_8);
        System.out.println("[ai] " + reply.getName() + " for " + shortPrompt);
        sendJson(ex, 200, "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":" + quote(text)
                + "}],\"role\":\"model\"},\"finishReason\":\"STOP\"}]}");
    }

    private File pickReply(String prompt) {
        File[] files = aiDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File f : files) {
                String word = f.getName().substring(0, f.getName().length() - ".json".length());
                Pattern p = Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(word) + "(?![\\p{L}\\p{N}_])",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                if (!word.isEmpty() && p.matcher(prompt).find()) {
                    return f;
                }
            }
        }
        File def = new File(aiDir, "default.json");
        return def.isFile() ? def : null;
    }

    // ---- mod registry ----

    private void listVersions(HttpExchange ex, String projectId) throws IOException {
        Map<String, String> q = query(ex);
        // The project id is used only in the log line, so every project gets the same list of
        // jars. The game_versions and loaders filters are copied onto every entry rather than used
        // to drop versions, so every jar matches any filter. The real registry returns only the
        // versions of that project that match the filters.
        String gameVersions = JsonParser.parseString(q.getOrDefault("game_versions", "[]")).toString();
        String loaders = JsonParser.parseString(q.getOrDefault("loaders", "[]")).toString();

        File[] jars = registryDir.listFiles((dir, name) -> name.endsWith(".jar") && new File(dir, name).isFile());
        List<File> sorted = new ArrayList<>(jars == null ? List.of() : Arrays.asList(jars));
        sorted.sort((a, b) -> {
            int c = compareVersions(versionOf(b.getName()), versionOf(a.getName()));
            return c != 0 ? c : a.getName().compareTo(b.getName());
        });

        StringBuilder out = new StringBuilder("[");
        for (File jar : sorted) {
            String version = versionOf(jar.getName());
            String sha512 = sha512(jar);
            File changelogFile = new File(jar.getPath() + ".changelog");
            String changelog = changelogFile.isFile()
                    ? Files.readString(changelogFile.toPath(), StandardCharsets.UTF_8) : "Version " + version;
            String url = "http://127.0.0.1:" + port() + "/files/"
                    + URLEncoder.encode(jar.getName(), StandardCharsets.UTF_8).replace("+", "%20");
            if (out.length() > 1) {
                out.append(',');
            }
            out.append("{\"id\":").append(quote(sha512.substring(0, 8)))
                    .append(",\"version_number\":").append(quote(version))
                    .append(",\"game_versions\":").append(gameVersions)
                    .append(",\"loaders\":").append(loaders)
                    .append(",\"changelog\":").append(quote(changelog))
                    .append(",\"files\":[{\"url\":").append(quote(url))
                    .append(",\"filename\":").append(quote(jar.getName()))
                    .append(",\"size\":").append(jar.length())
                    .append(",\"hashes\":{\"sha512\":").append(quote(sha512)).append("}}]}");
        }
        out.append(']');
        System.out.println("[registry] list " + projectId + " game_versions=" + gameVersions + " loaders=" + loaders
                + ": " + sorted.size() + " version(s)"
                + (sorted.isEmpty() ? "" : ", newest " + versionOf(sorted.get(0).getName())));
        sendJson(ex, 200, out.toString());
    }

    private void download(HttpExchange ex, String filename) throws IOException {
        File file = new File(registryDir, filename);
        if (filename.isEmpty() || filename.contains("/") || filename.contains("\\") || !file.isFile()) {
            System.out.println("[registry] download " + filename + ": 404");
            sendJson(ex, 404, error(404, "No such file: " + filename, "NOT_FOUND"));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        System.out.println("[registry] download " + filename + " (" + bytes.length + " bytes)");
        ex.getResponseHeaders().set("Content-Type", "application/java-archive");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- proxy check ----

    /** The proxy-check service's answer for one address, in its pretty-printed JSON form. */
    private void proxyCheck(HttpExchange ex, String ip) throws IOException {
        File list = new File(proxyDir, "vpn-ips.txt");
        boolean vpn = list.isFile() && Files.readAllLines(list.toPath(), StandardCharsets.UTF_8).stream()
                .map(String::trim).anyMatch(ip::equals);
        System.out.println("[proxy] " + ip + ": " + (vpn ? "yes" : "no"));
        sendJson(ex, 200, "{\n    \"status\": \"ok\",\n    " + quote(ip) + ": {\n        \"proxy\": \""
                + (vpn ? "yes" : "no") + "\",\n        \"type\": \"" + (vpn ? "VPN" : "Residential") + "\"\n    }\n}");
    }

    /** "Name-1.2.3.jar" gives "1.2.3": the part after the first '-' that is followed by a digit. */
    static String versionOf(String filename) {
        String base = filename.endsWith(".jar") ? filename.substring(0, filename.length() - 4) : filename;
        for (int i = 0; i + 1 < base.length(); i++) {
            if (base.charAt(i) == '-' && Character.isDigit(base.charAt(i + 1))) {
                return base.substring(i + 1);
            }
        }
        return base;
    }

    /** Numeric MAJOR.MINOR.PATCH; on a tie a version with a pre-release suffix ("-beta") sorts lower. */
    static int compareVersions(String a, String b) {
        int da = a.indexOf('-');
        int db = b.indexOf('-');
        String[] ca = (da < 0 ? a : a.substring(0, da)).split("\\.");
        String[] cb = (db < 0 ? b : b.substring(0, db)).split("\\.");
        for (int i = 0; i < Math.max(ca.length, cb.length); i++) {
            int c = Long.compare(number(ca, i), number(cb, i));
            if (c != 0) {
                return c;
            }
        }
        if (da < 0 || db < 0) {
            return Boolean.compare(da < 0, db < 0);
        }
        return a.substring(da + 1).compareTo(b.substring(db + 1));
    }

    private static long number(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        try {
            return Long.parseLong(parts[i]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String sha512(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- shared ----

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.putIfAbsent(name, value);
            }
        }
        return params;
    }

    private static String error(int code, String message, String status) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + quote(message)
                + ",\"status\":" + quote(status) + "}}";
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** A JSON string literal, through gson. */
    private static String quote(String text) {
        return new JsonPrimitive(text).toString();
    }
}
