package me.fortress.fortresscore.ai;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.lib.gson.JsonArray;
import me.fortress.fortresscore.lib.gson.JsonElement;
import me.fortress.fortresscore.lib.gson.JsonObject;
import me.fortress.fortresscore.lib.gson.JsonParser;

import org.bukkit.Bukkit;

/**
 * Sends prompts to the Gemini generateContent endpoint for the AI modules.
 * Calls are rate limited, run off the main thread, and answer through callbacks.
 */
public class GeminiAIManager {

    private static final String DEFAULT_API_URL =
            "https://generativelanguage.googleapis.com/v1beta/models/{model}:generateContent";
    private static final int CONNECT_TIMEOUT_SECONDS = 10;
    private static final int REQUEST_TIMEOUT_SECONDS = 30;

    private final FortressCore plugin;
    private final HttpClient httpClient;
    private final AIRateLimiter rateLimiter;
    // category -> number of calls sent
    private final Map<String, Long> usageStats = new ConcurrentHashMap<>();

    public GeminiAIManager(FortressCore plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SECONDS))
                .build();
        // Limits are read once here; a change needs a restart.
        this.rateLimiter = new AIRateLimiter(
                plugin.getConfig().getInt("ai.rate_limit.max_per_minute", 15),
                plugin.getConfig().getInt("ai.rate_limit.max_per_day", 1400));
    }

    /** True when ai.enabled is set and an API key is configured. */
    public boolean isEnabled() {
        String key = plugin.getConfig().getString("ai.api_key", "");
        return plugin.getConfig().getBoolean("ai.enabled", false) && key != null && !key.isBlank();
    }

    /**
     * Sends a prompt without blocking the caller. onResponse gets the reply text; onFailure runs
     * when AI is off, the rate limit is hit, or the call fails. Both run off the main thread,
     * except onFailure for the first two cases, which runs on the caller's thread.
     */
    public void sendPrompt(String category, String prompt, Consumer<String> onResponse, Runnable onFailure) {
        if (!isEnabled()) {
            onFailure.run();
            return;
        }
        if (!rateLimiter.tryAcquire()) {
            plugin.getLogger().fine("[AI] Rate limit reached, skipped " + category + " call.");
            onFailure.run();
            return;
        }
        usageStats.merge(category, 1L, Long::sum);

        rateLimiter.incrementQueued();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String text;
            try {
                text = request(prompt);
            } catch (Exception e) {
                plugin.getLogger().warning("[AI] Gemini request failed (" + category + "): " + e.getMessage());
                text = null;
            } finally {
                rateLimiter.decrementQueued();
            }
            // The callbacks run outside the try, so an error in onResponse never triggers onFailure.
            if (text == null) {
                onFailure.run();
            } else {
                onResponse.accept(text);
            }
        });
    }

    /** Posts the prompt and returns the reply text, or null on a non-200 status or no text. */
    private String request(String prompt) throws Exception {
        String model = plugin.getConfig().getString("ai.model", "gemini-2.0-flash");
        String url = plugin.getConfig().getString("ai.api_url", DEFAULT_API_URL).replace("{model}", model);

        // {"contents":[{"parts":[{"text": prompt}]}]}
        JsonObject part = new JsonObject();
        part.addProperty("text", prompt);
        JsonArray parts = new JsonArray();
        parts.add(part);
        JsonObject content = new JsonObject();
        content.add("parts", parts);
        JsonArray contents = new JsonArray();
        contents.add(content);
        JsonObject body = new JsonObject();
        body.add("contents", contents);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(REQUEST_TIMEOUT_SECONDS))
                .header("Content-Type", "application/json")
                .header("x-goog-api-key", plugin.getConfig().getString("ai.api_key", ""))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            plugin.getLogger().warning("[AI] Gemini returned HTTP " + response.statusCode());
            return null;
        }

        // Reply text is at candidates[0].content.parts[0].text. A different shape throws, which
        // the caller treats as a failure.
        JsonElement text = JsonParser.parseString(response.body()).getAsJsonObject()
                .getAsJsonArray("candidates").get(0).getAsJsonObject()
                .getAsJsonObject("content")
                .getAsJsonArray("parts").get(0).getAsJsonObject()
                .get("text");
        if (text == null || text.isJsonNull()) return null;
        return text.getAsString();
    }

    /**
     * Extracts the JSON object from a reply, which may be wrapped in ```json fences or prose.
     * Takes the text from the first '{' to the last '}'. Returns null if none parses.
     */
    public JsonObject parseJSON(String response) {
        if (response == null) return null;
        int start = response.indexOf('{');
        int end = response.lastIndexOf('}');
        if (start < 0 || end < start) return null;
        try {
            JsonElement el = JsonParser.parseString(response.substring(start, end + 1));
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public int getRateLimitCallsThisMinute() {
        return rateLimiter.getCallsInLastMinute();
    }

    public int getRateLimitMax() {
        return rateLimiter.getMaxPerMinute();
    }

    public int getQueuedCalls() {
        return rateLimiter.getQueuedCalls();
    }

    /** Calls sent per category since startup, sorted by category. */
    public Map<String, Long> getUsageStats() {
        return new TreeMap<>(usageStats);
    }
}
