/*
 * Loads the plugin's settings from the Bukkit FileConfiguration into cached fields and a message
 * map, and hands them out through getters. The constructor calls reloadAll, which re-reads the
 * config and then runs one loader per section in a fixed sequence. Most loaders read each key with
 * a fallback default, and a few clamp numbers to a minimum. The lockdown setters and the save
 * methods write into the same config object, update the cached field and save to disk, so the next
 * reload reads the same values back. Messages and username patterns sit in concurrent collections
 * that are cleared and refilled on each reload, while the other fields are simply reassigned.
 */
package me.fortress.fortresscore.manager;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {
    private final FortressCore plugin;
    private FileConfiguration config;
    /**
     * Holds every direct key under the messages section, plus built-in defaults for the restart
     * and /back keys. Entries added through setMessage last only until the next reloadAll, because
     * loadMessages clears the map first.
     */
    private final ConcurrentHashMap<String, String> messages = new ConcurrentHashMap<>();
    /**
     * Compiled patterns from username_blacklist_regex, with invalid expressions left out. The
     * getter returns this same set, so callers see it emptied and refilled on each reload.
     */
    private final Set<Pattern> usernameBlacklistPatterns = ConcurrentHashMap.newKeySet();
    /**
     * Starts false but is overwritten on load from the top-level lockdown_mode key, which
     * setLockdownMode also writes to and saves.
     */
    private boolean lockdownMode = false;
    private boolean manualLockdown = false;
    private boolean blockVpn;
    private boolean blockProxy;
    private String vpnApiKey;
    private String vpnApiUrl;
    private int ipUsernameThreshold;
    private int lockdownThresholdJoins;
    private int lockdownThresholdSeconds;
    private int sessionDurationMinutes;
    private int loginTimeoutSeconds;
    private int maxLoginAttempts;
    private int tempBanDurationMinutes;
    private int passwordMinLength;
    private boolean everytimeLogin;
    private boolean persistSessionAcrossRestarts;

    private int antispamMessagesPerSecond;
    private int antispamMuteDuration;
    private boolean antispamEnabled;

    private List<String> ipWhitelist;
    private List<String> ipBlacklist;

    private String tabHeader;
    private String tabFooter;
    private boolean tabPingInName;
    private boolean tabShowRank;
    private String tabNameFormat;

    private boolean maintenanceMode;
    private List<String> autoAnnouncements;
    private int announcementIntervalSeconds;

    private String joinMessage;
    private String quitMessage;
    private String firstJoinMessage;

    private boolean scoreboardEnabled;
    private String scoreboardTitle;
    private List<String> scoreboardLines;
    private int scoreboardUpdateInterval;

    private boolean backEnabled;
    private int backCooldownSeconds;
    private boolean backPersistAcrossSessions;
    private boolean backRecordOnTeleport;
    private boolean backRecordOnDeath;

    private boolean restartEnabled;
    private List<String> restartTimes;
    private List<Integer> restartWarnings;
    private String restartCommand;
    private String restartTimezone;
    private boolean postponeIfPlayersOnline;
    private int postponeCheckIntervalSeconds;

    private boolean restartActionBarEnabled;
    private int restartActionBarUpdateSeconds;
    private String restartActionBarMessage;
    private boolean restartTitleEnabled;
    private String restartTitleText;
    private String restartSubtitleText;
    private boolean restartSoundEnabled;
    private String restartSound;
    private double restartSoundPitch;
    private String restartKickMessage;

    private boolean dashboardEnabled;
    private int dashboardPort;
    private String dashboardBindAddress;
    private int dashboardTokenExpiryMinutes;
    private int dashboardSessionExpiryMinutes;
    private int dashboardMaxConcurrentSessions;
    private List<String> dashboardIpAllowlist;
    private boolean dashboardRequireHttpsWarning;
    private int dashboardRefreshSeconds;
    private String dashboardTheme;
    private String dashboardTitle;

    /**
     * Loads everything at once, so every getter has a value as soon as the object exists.
     */
    public ConfigManager(FortressCore plugin) {
        this.plugin = plugin;
        reloadAll();
    }

    public void reloadAll() {
        try {
            // Re-reads the file from disk, so any in-memory config changes that were never saved
            // are discarded. If this throws, the catch still takes whatever getConfig returns, and
            // the loaders run against it.
            plugin.reloadConfig();
            this.config = plugin.getConfig();
        } catch (Exception e) {
            plugin.getLogger().warning("[ConfigManager] Failed to reload config, using defaults: " + e.getMessage());
            this.config = plugin.getConfig();
        }
        loadMessages();
        loadSecurity();
        loadLogin();
        loadAntiSpam();
        loadLists();
        loadTabList();
        loadMaintenance();
        loadAnnouncements();
        loadScoreboard();
        loadBack();
        loadRestart();
        loadDashboard();
    }

    private void loadDashboard() {
        this.dashboardEnabled = config.getBoolean("dashboard.enabled", true);
        this.dashboardPort = config.getInt("dashboard.port", 8642);
        this.dashboardBindAddress = config.getString("dashboard.bind_address", "0.0.0.0");
        // Clamped to at least 1 minute, so a configured 0 or -5 becomes 1. The session expiry and
        // session cap below are clamped the same way.
        this.dashboardTokenExpiryMinutes = Math.max(1, config.getInt("dashboard.token_expiry_minutes", 15));
        this.dashboardSessionExpiryMinutes = Math.max(1, config.getInt("dashboard.session_expiry_minutes", 60));
        this.dashboardMaxConcurrentSessions = Math.max(1, config.getInt("dashboard.max_concurrent_sessions", 5));
        this.dashboardIpAllowlist = config.getStringList("dashboard.ip_allowlist");
        // Makes sure the allowlist field is never null. An absent key therefore gives an empty
        // list.
        if (this.dashboardIpAllowlist == null) {
            this.dashboardIpAllowlist = new java.util.ArrayList<>();
        }
        this.dashboardRequireHttpsWarning = config.getBoolean("dashboard.require_https_warning", true);
        // Clamped to a floor of 2 seconds. A configured value of 1 yields 2, and 10 stays 10.
        this.dashboardRefreshSeconds = Math.max(2, config.getInt("dashboard.refresh_seconds", 10));
        this.dashboardTheme = config.getString("dashboard.theme", "dark");
        this.dashboardTitle = config.getString("dashboard.title", "FortressCore Dashboard");
    }

    private void loadMaintenance() {
        this.maintenanceMode = config.getBoolean("maintenance.enabled", false);
    }

    private void loadAnnouncements() {
        // Unlike restart times and dashboard allowlist, this list gets no null or empty fallback.
        // The interval defaults to 300 seconds and is not clamped.
        this.autoAnnouncements = config.getStringList("announcements.messages");
        this.announcementIntervalSeconds = config.getInt("announcements.interval_seconds", 300);
    }

    private void loadBack() {
        this.backEnabled = config.getBoolean("back.enabled", true);
        this.backCooldownSeconds = config.getInt("back.cooldown_seconds", 5);
        this.backPersistAcrossSessions = config.getBoolean("back.persist_across_sessions", false);
        this.backRecordOnTeleport = config.getBoolean("back.record_on_teleport", true);
        this.backRecordOnDeath = config.getBoolean("back.record_on_death", true);
    }

    private void loadRestart() {
        this.restartEnabled = config.getBoolean("restart.enabled", true);
        this.restartTimes = config.getStringList("restart.times");
        if (this.restartTimes == null) this.restartTimes = new java.util.ArrayList<>();
        // Starts from a fresh list on each reload so that warnings from a previous load never
        // carry over.
        this.restartWarnings = new java.util.ArrayList<>();
        List<?> rawWarnings = config.getList("restart.warnings");
        if (rawWarnings != null) {
            // Keeps only numeric entries, truncated with intValue. For example, a list of 300,
            // "60" and 30.5 yields 300 and 30: the quoted string is dropped and 30.5 becomes 30.
            for (Object obj : rawWarnings) {
                if (obj instanceof Number) restartWarnings.add(((Number) obj).intValue());
            }
        }
        // If no usable numbers were found, the built-in countdown is used instead. That list comes
        // from Arrays.asList, so it is fixed-size, unlike the ArrayList built from config.
        if (restartWarnings.isEmpty()) {
            restartWarnings = java.util.Arrays.asList(300, 120, 60, 30, 10, 5, 4, 3, 2, 1);
        }
        this.restartCommand = config.getString("restart.restart_command", "restart");
        this.restartTimezone = config.getString("restart.timezone", "UTC");
        this.postponeIfPlayersOnline = config.getBoolean("restart.postpone_if_players_online", false);
        this.postponeCheckIntervalSeconds = config.getInt("restart.postpone_check_interval_seconds", 60);

        this.restartActionBarEnabled = config.getBoolean("restart.action_bar_enabled", true);
        // At least 1 second between action bar updates, so 0 or a negative value becomes 1.
        this.restartActionBarUpdateSeconds = Math.max(1, config.getInt("restart.action_bar_update_seconds", 1));
        this.restartActionBarMessage = config.getString("restart.action_bar_message", "&cRestart in &e%time% &7(%reason%)");

        this.restartTitleEnabled = config.getBoolean("restart.title_enabled", true);
        this.restartTitleText = config.getString("restart.title_text", "&c&lSERVER RESTARTING");
        this.restartSubtitleText = config.getString("restart.subtitle_text", "&7in &e%seconds% &7seconds");

        this.restartSoundEnabled = config.getBoolean("restart.sound_enabled", true);
        this.restartSound = config.getString("restart.sound", "BLOCK_NOTE_BLOCK_PLING");
        this.restartSoundPitch = config.getDouble("restart.sound_pitch", 1.0);
        this.restartKickMessage = config.getString("restart.kick_message", "&6[FortressCore] &eServer is restarting. &7Please reconnect in a moment.");
    }

    private void loadScoreboard() {
        this.scoreboardEnabled = config.getBoolean("scoreboard.enabled", true);
        this.scoreboardTitle = config.getString("scoreboard.title", "&6&lFortressCore");
        this.scoreboardLines = config.getStringList("scoreboard.score_lines");
        // A missing or empty score_lines list falls back to this fixed-size layout. The empty
        // strings are deliberate entries in the line list.
        if (scoreboardLines == null || scoreboardLines.isEmpty()) {
            scoreboardLines = java.util.Arrays.asList(
                "",
                "&7Player: &f%player%",
                "&7Rank: &%rank_color%%rank%",
                "&7Ping: &e%ping%ms",
                "&7Online: &e%online%&7/&e%max%",
                "",
                "&7World: &e%world%",
                "&7Time: &e%time%",
                ""
            );
        }
        // Update interval is taken as configured, with no lower bound.
        this.scoreboardUpdateInterval = config.getInt("scoreboard.update_interval_seconds", 2);
    }

    private void loadTabList() {
        this.tabHeader = config.getString("tablist.header", "&6&lFortress &7- &e&lCore\n&7Welcome, &f%player%");
        this.tabFooter = config.getString("tablist.footer", "\n&7Ping: %ping%ms &8| &7Players: &e%online%&8/&e%max%\n&6play.example");
        this.tabPingInName = config.getBoolean("tablist.ping_in_name", true);
        this.tabShowRank = config.getBoolean("tablist.show_rank", true);
        this.tabNameFormat = config.getString("tablist.name_format", "&%rank_color%%rank% &f%player%");
    }

    private void loadMessages() {
        // Cleared first so that keys deleted from the file disappear on reload. Only direct
        // children of messages are copied, because getKeys is called with false.
        messages.clear();
        if (config.contains("messages")) {
            for (String key : config.getConfigurationSection("messages").getKeys(false)) {
                messages.put(key, config.getString("messages." + key, ""));
            }
        }
        // Cache frequently-used messages
        this.joinMessage = messages.getOrDefault("join_message", "&e%player% &7has joined the server. (&e%online%&7/&e%max%&7)");
        // getOrDefault falls back only when the key is absent. A message set to an empty string in
        // the file is kept as empty and does not get the built-in text.
        this.quitMessage = messages.getOrDefault("quit_message", "&e%player% &7has left the server. (&e%online%&7/&e%max%&7)");
        this.firstJoinMessage = messages.getOrDefault("first_join_message", "&e%player% &7has joined the server for the first time! Welcome! (&e%online%&7/&e%max%&7)");

        // Defaults for restart and /back messages
        messages.putIfAbsent("restart_scheduled", "&eServer will restart in &c%time%&e.");
        // These putIfAbsent calls run after the file has been copied in, so any value from the
        // file takes priority. The built-ins only fill keys the file lacks, so getMessage returns
        // them rather than the missing-message text.
        messages.putIfAbsent("restart_cancelled", "&aScheduled restart has been cancelled.");
        messages.putIfAbsent("restart_forced", "&cServer restart initiated by &f%player%&c.");
        messages.putIfAbsent("restart_postponed", "&eRestart postponed — players are online. Next check in %interval%s.");
        messages.putIfAbsent("restart_imminent", "&c&lServer restarting in &e&l%seconds% &c&lseconds!");
        messages.putIfAbsent("back_teleported", "&aTeleported to your previous location!");
        messages.putIfAbsent("back_reason", "&7Reason: &e{reason}");
        messages.putIfAbsent("back_none", "&cNo back location available!");
        messages.putIfAbsent("back_cooldown", "&cYou must wait {remaining} more seconds to use /back!");
        messages.putIfAbsent("back_not_logged_in", "&cYou must be logged in to use /back!");
    }

    private void loadSecurity() {
        this.blockVpn = config.getBoolean("security.block_vpn", true);
        this.blockProxy = config.getBoolean("security.block_proxy", true);
        this.vpnApiKey = config.getString("security.vpn_api_key", "");
        // The default URL is a template with {ip} and {key} placeholders. The key defaults to an
        // empty string.
        this.vpnApiUrl = config.getString("security.vpn_api_url", "https://proxycheck.io/v2/{ip}?key={key}&vpn=1");
        this.ipUsernameThreshold = config.getInt("security.ip_username_threshold", 3);
        this.lockdownThresholdJoins = config.getInt("security.lockdown_threshold_joins", 10);
        this.lockdownThresholdSeconds = config.getInt("security.lockdown_threshold_seconds", 5);
        // Both lockdown flags live at the top level of the config, not under security. They are
        // the same paths the two lockdown setters write, so a saved lockdown state is picked up
        // again on reload.
        this.lockdownMode = config.getBoolean("lockdown_mode", false);
        this.manualLockdown = config.getBoolean("manual_lockdown", false);
    }

    private void loadLogin() {
        // The login values are raw ints with no clamping. The session length defaults to 2 minutes
        // and the temporary ban to 30.
        this.sessionDurationMinutes = config.getInt("login.session_duration_minutes", 2);
        this.loginTimeoutSeconds = config.getInt("login.login_timeout_seconds", 60);
        this.maxLoginAttempts = config.getInt("login.max_attempts", 5);
        this.tempBanDurationMinutes = config.getInt("login.temp_ban_duration_minutes", 30);
        this.passwordMinLength = config.getInt("login.password_min_length", 4);
        this.everytimeLogin = config.getBoolean("login.everytime_login", false);
        this.persistSessionAcrossRestarts = config.getBoolean("login.persist_session_across_restarts", false);
    }

    private void loadAntiSpam() {
        this.antispamEnabled = config.getBoolean("antispam.enabled", true);
        this.antispamMessagesPerSecond = config.getInt("antispam.messages_per_second", 3);
        this.antispamMuteDuration = config.getInt("antispam.mute_duration_seconds", 30);
    }

    private void loadLists() {
        ipWhitelist = config.getStringList("ip_whitelist");
        ipBlacklist = config.getStringList("ip_blacklist");
        // Cleared before recompiling so that patterns removed from the file, or now invalid, do
        // not linger from the previous load.
        usernameBlacklistPatterns.clear();
        List<String> regexes = config.getStringList("username_blacklist_regex");
        if (regexes != null) {
            for (String regex : regexes) {
                // A malformed expression makes Pattern.compile throw, and the catch logs it and
                // moves on. For example, "[abc" is reported and skipped while the remaining
                // patterns still load.
                try { usernameBlacklistPatterns.add(Pattern.compile(regex)); }
                catch (Exception e) { plugin.getLogger().warning("Invalid regex in username_blacklist_regex: " + regex); }
            }
        }
    }

    public String getPrefix() {
        // Read from the map on every call rather than cached. A prefix entry set through
        // setMessage therefore takes effect immediately.
        return messages.getOrDefault("prefix", "&8[&6FortressCore&8] &r");
    }

    /**
     * Never returns null. An unknown key yields the text "Missing message: " followed by the key,
     * so the gap shows up in chat instead of failing.
     */
    public String getMessage(String key) {
        String msg = messages.get(key);
        return msg != null ? msg : "Missing message: " + key;
    }

    /**
     * Changes the in-memory map only and writes nothing to the config file.
     */
    public void setMessage(String key, String value) { messages.put(key, value); }
    public boolean isLockdownMode() { return lockdownMode; }
    /**
     * Updates the field, writes lockdown_mode into the config and saves it to disk, in that order.
     * Because of the save, a later reloadAll reads the same value back.
     */
    public void setLockdownMode(boolean lockdownMode) { this.lockdownMode = lockdownMode; config.set("lockdown_mode", lockdownMode); plugin.saveConfig(); }
    public boolean isManualLockdown() { return manualLockdown; }
    /**
     * Same write-through pattern as setLockdownMode, using the manual_lockdown key.
     */
    public void setManualLockdown(boolean manualLockdown) { this.manualLockdown = manualLockdown; config.set("manual_lockdown", manualLockdown); plugin.saveConfig(); }
    public boolean isBlockVpn() { return blockVpn; }
    public boolean isBlockProxy() { return blockProxy; }
    public String getVpnApiKey() { return vpnApiKey; }
    public String getVpnApiUrl() { return vpnApiUrl; }
    public int getIpUsernameThreshold() { return ipUsernameThreshold; }
    public int getLockdownThresholdJoins() { return lockdownThresholdJoins; }
    public int getLockdownThresholdSeconds() { return lockdownThresholdSeconds; }
    public int getSessionDurationMinutes() { return sessionDurationMinutes; }
    public int getLoginTimeoutSeconds() { return loginTimeoutSeconds; }
    public int getMaxLoginAttempts() { return maxLoginAttempts; }
    public int getTempBanDurationMinutes() { return tempBanDurationMinutes; }
    public int getPasswordMinLength() { return passwordMinLength; }
    public boolean isEverytimeLogin() { return everytimeLogin; }
    public boolean isPersistSessionAcrossRestarts() { return persistSessionAcrossRestarts; }
    public boolean isAntispamEnabled() { return antispamEnabled; }
    public int getAntispamMessagesPerSecond() { return antispamMessagesPerSecond; }
    public int getAntispamMuteDuration() { return antispamMuteDuration; }
    public List<String> getIpWhitelist() { return ipWhitelist; }
    public List<String> getIpBlacklist() { return ipBlacklist; }
    public Set<Pattern> getUsernameBlacklistPatterns() { return usernameBlacklistPatterns; }
    /**
     * Not cached: it reads the config object on each call and falls back to 30 days when the key
     * is missing.
     */
    public int getAuditLogRetentionDays() { return config.getInt("audit_log.retention_days", 30); }
    /**
     * Also read live from the config on each call, with kick as the fallback.
     */
    public String getVpnAction() { return config.getString("security.vpn_action", "kick"); }
    /**
     * Stores the caller's own list object as the field, so later changes the caller makes to that
     * list show through getIpWhitelist. The blacklist method below works the same way.
     */
    public void saveIpWhitelist(List<String> list) { config.set("ip_whitelist", list); this.ipWhitelist = list; plugin.saveConfig(); }
    public void saveIpBlacklist(List<String> list) { config.set("ip_blacklist", list); this.ipBlacklist = list; plugin.saveConfig(); }

    // Tab list, join/quit message and scoreboard getters
    public String getTabHeader() { return tabHeader; }
    public String getTabFooter() { return tabFooter; }
    public boolean isTabPingInName() { return tabPingInName; }
    public boolean isTabShowRank() { return tabShowRank; }
    public String getTabNameFormat() { return tabNameFormat; }
    public String getJoinMessage() { return joinMessage; }
    public String getQuitMessage() { return quitMessage; }
    public String getFirstJoinMessage() { return firstJoinMessage; }
    public boolean isScoreboardEnabled() { return scoreboardEnabled; }
    public String getScoreboardTitle() { return scoreboardTitle; }
    /**
     * May be the fixed-size default layout, so callers should not try to add or remove lines.
     */
    public List<String> getScoreboardLines() { return scoreboardLines; }
    public int getScoreboardUpdateInterval() { return scoreboardUpdateInterval; }

    // Restart getters
    public boolean isRestartEnabled() { return restartEnabled; }
    public List<String> getRestartTimes() { return restartTimes; }
    /**
     * May be the fixed-size default countdown, and it is in whatever order the config listed the
     * values.
     */
    public List<Integer> getRestartWarnings() { return restartWarnings; }
    public String getRestartCommand() { return restartCommand; }
    public String getRestartTimezone() { return restartTimezone; }
    public boolean isPostponeIfPlayersOnline() { return postponeIfPlayersOnline; }
    public int getPostponeCheckIntervalSeconds() { return postponeCheckIntervalSeconds; }

    // Restart action bar / title / sound getters
    public boolean isRestartActionBarEnabled() { return restartActionBarEnabled; }
    public int getRestartActionBarUpdateSeconds() { return restartActionBarUpdateSeconds; }
    public String getRestartActionBarMessage() { return restartActionBarMessage; }
    public boolean isRestartTitleEnabled() { return restartTitleEnabled; }
    public String getRestartTitleText() { return restartTitleText; }
    public String getRestartSubtitleText() { return restartSubtitleText; }
    public boolean isRestartSoundEnabled() { return restartSoundEnabled; }
    public String getRestartSound() { return restartSound; }
    public double getRestartSoundPitch() { return restartSoundPitch; }
    public String getRestartKickMessage() { return restartKickMessage; }

    /**
     * Writes the times into the config, caches the same list reference and saves the file, so a
     * later reload returns these times.
     */
    public void saveRestartTimes(List<String> times) {
        config.set("restart.times", times);
        this.restartTimes = times;
        plugin.saveConfig();
    }

    // Dashboard getters
    public boolean isDashboardEnabled() { return dashboardEnabled; }
    public int getDashboardPort() { return dashboardPort; }
    public String getDashboardBindAddress() { return dashboardBindAddress; }
    public int getDashboardTokenExpiryMinutes() { return dashboardTokenExpiryMinutes; }
    public int getDashboardSessionExpiryMinutes() { return dashboardSessionExpiryMinutes; }
    public int getDashboardMaxConcurrentSessions() { return dashboardMaxConcurrentSessions; }
    public List<String> getDashboardIpAllowlist() { return dashboardIpAllowlist; }
    public boolean isDashboardRequireHttpsWarning() { return dashboardRequireHttpsWarning; }
    public int getDashboardRefreshSeconds() { return dashboardRefreshSeconds; }
    public String getDashboardTheme() { return dashboardTheme; }
    public String getDashboardTitle() { return dashboardTitle; }

    // Back config
    public boolean isBackEnabled() { return backEnabled; }
    public int getBackCooldownSeconds() { return backCooldownSeconds; }
    public boolean isBackPersistAcrossSessions() { return backPersistAcrossSessions; }
    public boolean isBackRecordOnTeleport() { return backRecordOnTeleport; }
    /**
     * Returns the value loaded from back.record_on_death.
     */
    public boolean isBackOnDeathEnabled() { return backRecordOnDeath; }
}
