package me.fortress.fortresscore.updater;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.lib.gson.Gson;
import me.fortress.fortresscore.lib.gson.JsonArray;
import me.fortress.fortresscore.lib.gson.JsonObject;
import me.fortress.fortresscore.lib.gson.JsonParser;

/**
 * Modrinth API client for fetching version information and downloading JAR files.
 * Requests are sent synchronously with HttpClient.
 */
public class ModrinthClient {

    private static final String BASE_URL = "https://api.modrinth.com/v2";
    /**
     * Bounds only connection setup. No per-request timeout is set, so send() waits for the whole
     * response.
     */
    private static final int TIMEOUT_SECONDS = 10;

    private final FortressCore plugin;
    private final Gson gson;
    private final HttpClient httpClient;

    /**
     * Constructor.
     *
     * @param plugin FortressCore plugin instance
     */
    public ModrinthClient(FortressCore plugin) {
        this.plugin = plugin;
        this.gson = new Gson();
        // HTTP/2 is preferred, and HttpClient falls back to HTTP/1.1 when the server does not
        // offer it.
        this.httpClient = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .connectTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                .build();
    }

    /**
     * Fetch the latest version info from Modrinth for the configured project.
     *
     * @param projectId        Modrinth project id or slug
     * @param gameVersions     list of Minecraft versions to filter by (e.g., ["1.21"])
     * @param loaders          list of loaders to filter by (e.g., ["bukkit"])
     * @return version info, or {@code null} if no matching version found
     */
    public VersionInfo fetchLatestVersion(String projectId, List<String> gameVersions, List<String> loaders) {
        try {
            // projectId is appended unencoded, so it must already be URL-safe.
            StringBuilder urlBuilder = new StringBuilder(plugin.getConfig().getString("updater.api_url", BASE_URL))
                    .append("/project/")
                    .append(projectId)
                    .append("/version");
            
            // Encode JSON arrays as required by Modrinth API
            String gameVersionsParam = URLEncoder.encode(gson.toJson(gameVersions), StandardCharsets.UTF_8);
            String loadersParam = URLEncoder.encode(gson.toJson(loaders), StandardCharsets.UTF_8);
            urlBuilder.append("?game_versions=").append(gameVersionsParam)
                      .append("&loaders=").append(loadersParam);

            // Illegal characters make this throw, and the catch below turns that into null.
            URI uri = new URI(urlBuilder.toString());
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(uri)
                    .header("User-Agent", buildUserAgent())
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                plugin.getLogger().warning("[ModrinthClient] HTTP " + response.statusCode() + " when fetching version info");
                return null;
            }

            // A body that is not a JSON array makes getAsJsonArray throw, which also ends in null.
            JsonArray jsonArray = JsonParser.parseString(response.body()).getAsJsonArray();
            if (jsonArray == null || jsonArray.size() == 0) {
                plugin.getLogger().warning("[ModrinthClient] No version data returned from Modrinth");
                return null;
            }

            // Take the first (latest) version
            JsonObject versionObject = jsonArray.get(0).getAsJsonObject();
            String versionNumber = versionObject.get("version_number").getAsString();
            String versionId = versionObject.get("id").getAsString();
            JsonArray gameVersionsArray = versionObject.getAsJsonArray("game_versions");
            JsonArray loadersArray = versionObject.getAsJsonArray("loaders");
            JsonArray filesArray = versionObject.getAsJsonArray("files");
            if (filesArray == null || filesArray.size() == 0) {
                plugin.getLogger().warning("[ModrinthClient] No files found in version data");
                return null;
            }

            // Get the primary file (usually index 0)
            JsonObject fileObject = filesArray.get(0).getAsJsonObject();
            String downloadUrl = fileObject.get("url").getAsString();
            String filename = fileObject.get("filename").getAsString();
            long fileSize = fileObject.get("size").getAsLong();
            JsonObject hashes = fileObject.getAsJsonObject("hashes");
            // A missing required field makes get() return null and the next call throw, which the
            // catch reports as null.
            String sha512 = hashes.get("sha512").getAsString();
            String changelog = versionObject.has("changelog") ? versionObject.get("changelog").getAsString() : "";
            
            // Truncate changelog to 500 chars
            if (changelog.length() > 500) {
                // The cut is by UTF-16 chars, so 500 is a char count, not bytes or code points.
                changelog = changelog.substring(0, 500);
            }

            List<String> gameVersionsList = Arrays.asList(gson.fromJson(gameVersionsArray, String[].class));
            List<String> loadersList = Arrays.asList(gson.fromJson(loadersArray, String[].class));

            return new VersionInfo(versionNumber, downloadUrl, sha512, filename, fileSize, changelog, versionId, gameVersionsList, loadersList);
        } catch (Exception e) {
            // HTTP errors, empty results and parse failures all return null, so callers cannot
            // tell them apart.
            plugin.getLogger().log(Level.WARNING, "[ModrinthClient] Failed to fetch version info", e);
            return null;
        }
    }

    /**
     * Download a JAR file from the given URL to the target path.
     *
     * @param url           download URL
     * @param targetPath    destination file path
     * @param expectedSize  expected file size in bytes (checked after download when positive)
     * @param progressCallback callback called with 100 once the download has completed
     * @throws IOException if download fails
     * @throws InterruptedException if download is interrupted
     */
    public void downloadJar(String url, Path targetPath, long expectedSize, 
                           Consumer<Integer> progressCallback) throws IOException, InterruptedException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            // Wrapped so callers only handle IOException for a bad URL as well as a failed
            // transfer.
            throw new IOException("Invalid download URL: " + url, e);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(uri)
                .header("User-Agent", buildUserAgent())
                .GET()
                .build();

        // Download directly to the target file
        HttpResponse<Path> response = httpClient.send(request, HttpResponse.BodyHandlers.ofFile(targetPath));
        // ofFile writes the body for any status, so after this throws, targetPath may hold an
        // error response.
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " when downloading file");
        }

        // Verify file size if expected
        if (expectedSize > 0) {
            long actualSize = Files.size(targetPath);
            if (actualSize != expectedSize) {
                throw new IOException("File size mismatch: expected " + expectedSize + ", got " + actualSize);
            }
        }

        // Call progress callback with 100%
        progressCallback.accept(100);
    }

    /**
     * Build the User-Agent header with plugin version and contact info.
     */
    private String buildUserAgent() {
        String version = plugin.getDescription().getVersion();
        // Read from the loaded config on every request. Every "{version}" occurrence is replaced
        // with the plugin version.
        String configUserAgent = plugin.getConfig().getString("updater.user_agent", 
                "FortressCore/{version} (j1c6esmR; plugin-dev)");
        return configUserAgent.replace("{version}", version);
    }
}
