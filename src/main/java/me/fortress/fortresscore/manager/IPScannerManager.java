/*
 * Tracks which account names connect from each IP address, saves that mapping and each player's IP
 * history to a YAML log, and checks new addresses with an external VPN/proxy lookup. onPlayerJoin
 * drives the flow. It records the IP-to-name link and the player's history, and each of these
 * saves the YAML file at once. It then starts an asynchronous lookup for addresses not yet marked
 * scanned, and alerts online owners if the IP's account count has reached the configured
 * threshold. The in-memory maps mirror the YAML sections and are rebuilt from disk by the
 * constructor and by reload, while lookup verdicts exist only in memory.
 */
package me.fortress.fortresscore.manager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class IPScannerManager {
    
    private final FortressCore plugin;
    private final File ipLogFile;
    private FileConfiguration ipLogConfig;
    /**
     * Keys use the dotted address form, and values are lowercase account names; loadIpData
     * converts the underscored YAML keys back to dots before storing them here.
     */
    private final Map<String, Set<String>> ipToUsernames = new ConcurrentHashMap<>();
    /**
     * Maps a lowercased player name to a record with the keys ip, first_seen, last_seen and
     * ip_history, where ip_history is a comma-joined string mirroring the YAML list.
     */
    private final Map<String, Map<String, String>> playerIpData = new ConcurrentHashMap<>();
    /**
     * Holds addresses whose lookup finished without throwing; the async task adds them, so a
     * second join before the first lookup ends starts another lookup.
     */
    private final Set<String> scannedIps = ConcurrentHashMap.newKeySet();
    /**
     * Maps an IP to the verdict written by processVpnResponse; getPlayerProxyStatus reads it.
     */
    private final Map<String, String> scanResults = new ConcurrentHashMap<>();
    /**
     * One client is shared by every lookup; its 10-second connect timeout is separate from the
     * per-request timeout set in checkVpnStatus.
     */
    private final HttpClient httpClient;
    
    public IPScannerManager(FortressCore plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
        this.ipLogFile = new File(plugin.getDataFolder(), "logs/ip-log.yml");
        // If createNewFile throws, for example when the logs folder does not exist, the warning is
        // logged and ipLogConfig stays null, so the block below still loads a configuration.
        if (!ipLogFile.exists()) {
            try {
                ipLogFile.createNewFile();
                ipLogConfig = new YamlConfiguration();
            } catch (IOException e) {
                plugin.getLogger().warning("Could not create ip-log.yml: " + e.getMessage());
            }
        }
        // Covers both an existing file and a failed creation, so ipLogConfig is non-null once the
        // constructor returns.
        if (ipLogConfig == null) {
            ipLogConfig = YamlConfiguration.loadConfiguration(ipLogFile);
        }
        loadIpData();
    }
    
    /**
     * Rebuilds both in-memory maps from the YAML sections "ips" and "players"; it only adds
     * entries, so reload clears the maps before calling it.
     */
    private void loadIpData() {
        if (ipLogConfig == null) return;
        ConfigurationSection section = ipLogConfig.getConfigurationSection("ips");
        if (section != null) {
            for (String ip : section.getKeys(false)) {
                List<String> usernames = section.getStringList(ip + ".users");
                Set<String> userSet = ConcurrentHashMap.newKeySet();
                userSet.addAll(usernames);
                ipToUsernames.put(ip.replace('_', '.'), userSet);
            }
        }
        if (ipLogConfig == null) return;
        section = ipLogConfig.getConfigurationSection("players");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                Map<String, String> data = new HashMap<>();
                data.put("ip", section.getString(name + ".last_ip", "unknown"));
                data.put("first_seen", section.getString(name + ".first_seen", ""));
                data.put("last_seen", section.getString(name + ".last_seen", ""));
                List<String> ips = section.getStringList(name + ".ip_history");
                data.put("ip_history", String.join(",", ips));
                // Names are lowercased to match the lowercase names that onPlayerJoin uses as
                // keys.
                playerIpData.put(name.toLowerCase(), data);
            }
        }
    }
    
    /**
     * The order matters: checkIpUsernameThreshold counts the set that trackIpUsername has just
     * extended, so the joining account is included in the count.
     */
    public void onPlayerJoin(Player player, String ip) {
        String name = player.getName().toLowerCase();
        trackIpUsername(ip, name);
        trackPlayerIp(name, ip);
        // scannedIps lives only in memory, so after a restart every address is looked up again.
        if (!scannedIps.contains(ip)) {
            checkVpnStatus(ip, name);
        }
        checkIpUsernameThreshold(ip, name);
    }
    
    /**
     * Updates the in-memory set and the YAML entry under ips.<key>, storing the dotted address as
     * name, the user list without duplicates and a last_seen time, then writes the whole file.
     */
    private void trackIpUsername(String ip, String name) {
        ipToUsernames.computeIfAbsent(ip, k -> ConcurrentHashMap.newKeySet()).add(name);
        // The key has no dots, which YAML would read as nested sections; loadIpData turns it back.
        String key = ip.replace('.', '_');
        ipLogConfig.set("ips." + key + ".name", ip);
        List<String> users = ipLogConfig.getStringList("ips." + key + ".users");
        if (!users.contains(name)) {
            users.add(name);
            ipLogConfig.set("ips." + key + ".users", users);
        }
        ipLogConfig.set("ips." + key + ".last_seen", Instant.now().toString());
        saveIpLog();
    }
    
    private void trackPlayerIp(String name, String ip) {
        Map<String, String> data = playerIpData.computeIfAbsent(name, k -> new HashMap<>());
        String historyStr = data.getOrDefault("ip_history", "");
        List<String> history = new ArrayList<>();
        if (!historyStr.isEmpty()) history.addAll(Arrays.asList(historyStr.split(",")));
        if (!history.contains(ip)) history.add(ip);
        String path = "players." + name;
        ipLogConfig.set(path + ".last_ip", ip);
        ipLogConfig.set(path + ".last_seen", Instant.now().toString());
        if (!ipLogConfig.contains(path + ".first_seen")) {
            ipLogConfig.set(path + ".first_seen", Instant.now().toString());
        }
        ipLogConfig.set(path + ".ip_history", history);
        saveIpLog();
        data.put("ip", ip);
        data.put("last_seen", Instant.now().toString());
        // Keeps an existing first_seen; a record just created by computeIfAbsent gets the current
        // time.
        data.put("first_seen", data.getOrDefault("first_seen", Instant.now().toString()));
        data.put("ip_history", String.join(",", history));
    }
    
    /**
     * Fires on every join once the count reaches the threshold, not only when the threshold is
     * first crossed. Example: with a threshold of 3, a fourth account joining alerts with count 4,
     * and every later join from that IP alerts again.
     */
    private void checkIpUsernameThreshold(String ip, String name) {
        Set<String> users = ipToUsernames.get(ip);
        if (users == null) return;
        int threshold = plugin.getConfigManager().getIpUsernameThreshold();
        if (users.size() >= threshold) {
            String msg = plugin.getConfigManager().getMessage("ip_flag_alert")
                .replace("{ip}", ip)
                .replace("{count}", String.valueOf(users.size()))
                .replace("{threshold}", String.valueOf(threshold));
            // Only owners who are online get the chat alert; the audit entry below is written
            // either way.
            for (UUID ownerId : plugin.getOwnerManager().getOwnerSet()) {
                Player owner = Bukkit.getPlayer(ownerId);
                if (owner != null) {
                    owner.sendMessage(TextUtil.toComponent(plugin.getConfigManager().getPrefix() + msg));
                }
            }
            plugin.getAuditLogger().log("IP_FLAG", "IP:" + ip, "Connected to " + users.size() + " accounts (threshold: " + threshold + ")");
        }
    }
    
    /**
     * Returns without a lookup for loopback addresses, for addresses in the configured IP
     * whitelist, or when no API key is set.
     */
    public void checkVpnStatus(String ip, String playerName) {
        if (ip.equals("127.0.0.1") || ip.equals("localhost")) return;
        if (plugin.getConfigManager().getIpWhitelist().contains(ip)) return;
        String apiKey = plugin.getConfigManager().getVpnApiKey();
        String apiUrl = plugin.getConfigManager().getVpnApiUrl();
        if (apiKey == null || apiKey.isEmpty()) return;
        // The configured URL is a template whose {ip} and {key} placeholders are filled here,
        // before the task runs.
        String url = apiUrl.replace("{ip}", ip).replace("{key}", apiKey);
        // The HTTP call runs off the main thread, so processVpnResponse runs on that async thread
        // too; this is why it schedules the kick back onto the main thread.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // A non-200 response gives no verdict but still marks the IP as scanned, so it is
                // not retried in this run; an exception skips the add and leaves the IP eligible
                // on the next join.
                if (response.statusCode() == 200) {
                    processVpnResponse(response.body(), ip, playerName);
                }
                scannedIps.add(ip);
            } catch (Exception e) {
                plugin.getLogger().warning("VPN check failed for " + ip + ": " + e.getMessage());
            }
        });
    }
    
    /**
     * Reads the body by substring matching rather than JSON parsing; only the listed spellings
     * match, such as "proxy": "yes" with one space or "vpn":true with none.
     */
    private void processVpnResponse(String body, String ip, String playerName) {
        boolean isVpn = false;
        boolean isProxy = false;
        String proxyType = "none";
        try {
            if (body.contains("\"proxy\": \"yes\"") || body.contains("\"vpn\": \"yes\"") || 
                body.contains("\"proxy\":true") || body.contains("\"vpn\":true")) {
                isVpn = true;
            }
            if (body.contains("\"proxy\": \"yes\"") || body.contains("\"proxy\":true")) {
                isProxy = true;
            }
            // proxyType becomes the first quoted text after the colon that follows the first
            // "type" key. Example: ..."type": "VPN"... gives VPN.
            if (body.contains("\"type\":") && body.contains("\"proxy\"")) {
                int idx = body.indexOf("\"type\"");
                if (idx > 0) {
                    int colon = body.indexOf(':', idx);
                    int quote = body.indexOf('"', colon);
                    int endQuote = body.indexOf('"', quote + 1);
                    if (endQuote > quote) {
                        proxyType = body.substring(quote + 1, endQuote);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to parse VPN response for " + ip);
        }
        // Example: a matching body with type TOR gives "detected (TOR)", and a body with no
        // markers gives "clean".
        String status = (isVpn || isProxy) ? "detected (" + proxyType + ")" : "clean";
        plugin.getAuditLogger().log("VPN_SCAN", playerName, "IP: " + ip + " | Status: " + status);
        scanResults.put(ip, status);
        if (isVpn || isProxy) {
            if (plugin.getSecurityReportAI() != null) plugin.getSecurityReportAI().recordVpnDetection();
            // Both kick and ban kick the player, and ban also bans the IP; any other value only
            // logs a warning.
            String action = plugin.getConfigManager().getVpnAction().toLowerCase();
            if ("kick".equals(action) || "ban".equals(action)) {
                // The kick must run on the main server thread; the player is looked up by exact
                // name at that time, so one who has already left is skipped.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Player player = Bukkit.getPlayerExact(playerName);
                    if (player != null) {
                        player.kick(TextUtil.toComponent(plugin.getConfigManager().getMessage("vpn_kick")));
                    }
                });
                plugin.getAuditLogger().log("VPN_KICK", playerName, "Kicked for VPN/Proxy - IP: " + ip);
                if ("ban".equals(action)) {
                    plugin.getBanManager().banIp(ip, "VPN/Proxy detected", "FortressCore", 0L);
                    plugin.getAuditLogger().log("VPN_BAN", playerName, "IP banned for VPN/Proxy - IP: " + ip);
                }
            } else {
                plugin.getLogger().warning("[VPN Warning] " + playerName + " joining from VPN/Proxy: " + ip);
            }
        }
    }
    
    /**
     * Re-reads the file from disk and rebuilds the maps; scannedIps and scanResults are left as
     * they are, so verdicts and scanned marks survive a reload.
     */
    public void reload() {
        ipLogConfig = YamlConfiguration.loadConfiguration(ipLogFile);
        ipToUsernames.clear();
        playerIpData.clear();
        loadIpData();
    }
    
    public String getPlayerIp(Player player) {
        if (player.getAddress() != null) {
            return player.getAddress().getAddress().getHostAddress();
        }
        return "unknown";
    }
    
    /**
     * The result of this run's lookup: "clean", "detected (type)", or "unknown" when none completed.
     */
    public String getPlayerProxyStatus(Player player) {
        String ip = getPlayerIp(player);
        return scanResults.getOrDefault(ip, "unknown");
    }
    
    /**
     * Writes the whole YAML document on each call, and each join calls it twice.
     */
    private void saveIpLog() {
        try {
            ipLogConfig.save(ipLogFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save ip-log.yml: " + e.getMessage());
        }
    }
}
