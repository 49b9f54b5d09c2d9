/*
 * Bukkit plugin entry point that prepares the plugin's data folder, moves legacy root-level files
 * into subfolders, and checks config.yml, restoring the bundled copy if it is corrupt. It then
 * runs config migration, builds every manager and AI module, and registers the listeners and
 * commands. The finished objects live in fields that the getters expose, and the static instance
 * gives global access to this plugin. Startup follows a fixed order: directories, file migration,
 * config repair, config migration, then managers, listeners, AI, commands and a deferred
 * PlaceholderAPI check. onDisable saves or shuts down each manager that was actually created. The
 * class also keeps an in-memory set of player UUIDs marked for a pending inventory clear.
 */
package me.fortress.fortresscore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.fortress.fortresscore.ai.AIActionExecutor;
import me.fortress.fortresscore.ai.AppealReviewAI;
import me.fortress.fortresscore.ai.ChatModerationAI;
import me.fortress.fortresscore.ai.CommandAbuseAI;
import me.fortress.fortresscore.ai.GeminiAIManager;
import me.fortress.fortresscore.ai.JoinThreatAnalysisAI;
import me.fortress.fortresscore.ai.LoginAnomalyAI;
import me.fortress.fortresscore.ai.SecurityReportAI;
import me.fortress.fortresscore.ai.WatchlistAI;
import me.fortress.fortresscore.bugreport.BugReportManager;
import me.fortress.fortresscore.manager.AntiHackManager;
import me.fortress.fortresscore.manager.AuditLogger;
import me.fortress.fortresscore.manager.BackManager;
import me.fortress.fortresscore.manager.BanManager;
import me.fortress.fortresscore.manager.ChatManager;
import me.fortress.fortresscore.manager.CommandSpyManager;
import me.fortress.fortresscore.manager.ConfigManager;
import me.fortress.fortresscore.manager.HomeManager;
import me.fortress.fortresscore.manager.IPScannerManager;
import me.fortress.fortresscore.manager.IpWhitelistManager;
import me.fortress.fortresscore.manager.KickManager;
import me.fortress.fortresscore.manager.LoginManager;
import me.fortress.fortresscore.manager.MessagingManager;
import me.fortress.fortresscore.manager.MuteManager;
import me.fortress.fortresscore.manager.OwnerManager;
import me.fortress.fortresscore.manager.RateLimiterManager;
import me.fortress.fortresscore.manager.RestartManager;
import me.fortress.fortresscore.manager.RoleManager;
import me.fortress.fortresscore.manager.ScoreboardManager;
import me.fortress.fortresscore.manager.SecurityAlertManager;
import me.fortress.fortresscore.manager.SessionManager;
import me.fortress.fortresscore.manager.TabManager;
import me.fortress.fortresscore.manager.TeleportManager;
import me.fortress.fortresscore.manager.TwoFactorAuthManager;
import me.fortress.fortresscore.manager.VanishManager;
import me.fortress.fortresscore.manager.WarpManager;
import me.fortress.fortresscore.manager.WhitelistManager;
import me.fortress.fortresscore.updater.ConfigMigrator;
import me.fortress.fortresscore.updater.UpdateManager;
import me.fortress.fortresscore.util.PlaceholderUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Single plugin class loaded by Bukkit; all state lives in fields set during onEnable, so every
 * getter below returns null until onEnable has reached the matching assignment.
 */
public final class FortressCore extends JavaPlugin {
    /**
     * Set as the first step of onEnable and never reset here, so getInstance returns null only
     * before the plugin has been enabled.
     */
    private static FortressCore instance;

    /**
     * Core managers, each created once in onEnable with this plugin as its only constructor
     * argument.
     */
    private ConfigManager configManager;
    private LoginManager loginManager;
    private OwnerManager ownerManager;
    private RoleManager roleManager;
    private BanManager banManager;
    private IPScannerManager ipScannerManager;
    private AntiHackManager antiHackManager;
    private AuditLogger auditLogger;
    private SessionManager sessionManager;
    private TabManager tabManager;
    private VanishManager vanishManager;
    private MessagingManager messagingManager;
    private TeleportManager teleportManager;
    private HomeManager homeManager;
    private WarpManager warpManager;
    private ChatManager chatManager;
    private PlayerEventListener eventListener;
    private OfflineInvseeListener offlineInvseeListener;

    private WhitelistManager whitelistManager;

    private TwoFactorAuthManager twoFactorAuthManager;
    private KickManager kickManager;
    private MuteManager muteManager;
    private CommandSpyManager commandSpyManager;
    private SecurityAlertManager securityAlertManager;
    private RateLimiterManager rateLimiterManager;
    private ScoreboardManager scoreboardManager;
    private IpWhitelistManager ipWhitelistManager;
    private UpdateManager updateManager;
    private RestartManager restartManager;
    private BugReportManager bugReportManager;
    private BackManager backManager;

    /**
     * AI modules built in initAI; if a constructor there throws, the fields assigned before the
     * failure keep their objects and the rest stay null.
     */
    private GeminiAIManager geminiAIManager;
    private AIActionExecutor aiActionExecutor;
    private ChatModerationAI chatModerationAI;
    private JoinThreatAnalysisAI joinThreatAnalysisAI;
    private CommandAbuseAI commandAbuseAI;
    private AppealReviewAI appealReviewAI;
    private SecurityReportAI securityReportAI;
    private WatchlistAI watchlistAI;
    private LoginAnomalyAI loginAnomalyAI;

    @Override
    public void onEnable() {
        // Assigned before any manager is constructed, so getInstance already returns this plugin
        // while the constructors below run.
        instance = this;

        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        File dataDir = new File(getDataFolder(), "data");
        File storageDir = new File(getDataFolder(), "storage");
        File logsDir = new File(getDataFolder(), "logs");
        File aiDir = new File(getDataFolder(), "ai");
        File backupsDir = new File(getDataFolder(), "backups");
        // The subfolders must exist before migrateDataFiles, because Files.move does not create
        // missing parent directories and each move into data/, storage/, logs/ or ai/ would
        // otherwise fail.
        for (File dir : new File[]{dataDir, storageDir, logsDir, aiDir, backupsDir}) {
            if (!dir.exists()) dir.mkdirs();
        }

        File playerDataDir = new File(getDataFolder(), "playerdata");
        if (!playerDataDir.exists()) playerDataDir.mkdirs();

        File securityReportsDir = new File(getDataFolder(), "security-reports");
        if (!securityReportsDir.exists()) securityReportsDir.mkdirs();

        // Legacy files are moved before any manager is constructed, so managers that load their
        // data find it in the new subfolder locations.
        migrateDataFiles();

        // Writes the bundled config.yml only when none exists, so the validity check below always
        // has a file to test on a first run.
        saveDefaultConfig();

        File configFile = new File(getDataFolder(), "config.yml");
        if (configFile.exists()) {
            try {
                // load() throws on invalid YAML, unlike loadConfiguration()
                new YamlConfiguration().load(configFile);
            } catch (Exception e) {
                // A file that fails to parse is renamed to config.yml.broken, replacing any
                // earlier backup, so the user's broken edits are kept for inspection.
                getLogger().warning("[FortressCore] Corrupted config.yml detected. Backing up and restoring defaults.");
                try {
                    Files.move(configFile.toPath(),
                        new File(getDataFolder(), "config.yml.broken").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ignored) {}
                // The true flag overwrites any existing file, so defaults are restored even if the
                // move above failed silently and the broken file is still in place.
                saveResource("config.yml", true);
            }
        }

        // A migration failure is only logged; startup carries on with the config as it stands on
        // disk.
        try {
            new ConfigMigrator(this).migrate();
        } catch (Exception e) {
            getLogger().warning("[FortressCore] Config migration failed: " + e.getMessage());
        }

        // Managers are built in this fixed order; a constructor that reaches another manager
        // through this plugin's getters gets null for any manager assigned further down, so a new
        // dependency must sit above its user.
        configManager = new ConfigManager(this);
        ownerManager = new OwnerManager(this);
        updateManager = new UpdateManager(this);
        // The update manager is started right after construction, before any of the managers below
        // exist.
        updateManager.onEnable();

        auditLogger = new AuditLogger(this);

        banManager = new BanManager(this);

        loginManager = new LoginManager(this);
        roleManager = new RoleManager(this);
        bugReportManager = new BugReportManager(this);

        sessionManager = new SessionManager(this);
        ipScannerManager = new IPScannerManager(this);
        antiHackManager = new AntiHackManager(this);
        tabManager = new TabManager(this);
        vanishManager = new VanishManager(this);

        messagingManager = new MessagingManager(this);
        teleportManager = new TeleportManager(this);
        homeManager = new HomeManager(this);
        warpManager = new WarpManager(this);
        chatManager = new ChatManager(this);

        // Event listeners are registered here, while the managers from whitelistManager onward and
        // the AI modules are still unassigned; those fields are filled later in this same onEnable
        // call.
        eventListener = new PlayerEventListener(this);
        getServer().getPluginManager().registerEvents(eventListener, this);

        offlineInvseeListener = new OfflineInvseeListener(this);
        getServer().getPluginManager().registerEvents(offlineInvseeListener, this);

        whitelistManager = new WhitelistManager(this);
        ipWhitelistManager = new IpWhitelistManager(this);
        twoFactorAuthManager = new TwoFactorAuthManager(this);
        kickManager = new KickManager(this);
        muteManager = new MuteManager(this);
        commandSpyManager = new CommandSpyManager(this);
        securityAlertManager = new SecurityAlertManager(this);
        rateLimiterManager = new RateLimiterManager(this);
        scoreboardManager = new ScoreboardManager(this);
        backManager = new BackManager(this);
        restartManager = new RestartManager(this);

        // AI setup catches its own exceptions, so a failure there still lets command registration
        // and the rest of startup run.
        initAI();

        // Commands are wired after all managers exist, so the router is never attached before its
        // managers are built.
        registerCommands();

        // Anti-hack settings are reloaded once every other manager and module has been
        // constructed.
        antiHackManager.reload();

        // runTask runs on the first server tick, after all plugins have been enabled, so
        // PlaceholderAPI is detected whether it loads before or after this plugin.
        Bukkit.getScheduler().runTask(this, () -> {
            PlaceholderUtil.init();
            if (PlaceholderUtil.isAvailable()) {
                getLogger().info("[FortressCore] PlaceholderAPI detected — external placeholders enabled.");
            } else {
                getLogger().info("[FortressCore] PlaceholderAPI not found — only built-in placeholders available.");
            }
        });

        getLogger().info("FortressCore v" + getDescription().getVersion() + " has been enabled!");
        getLogger().info("Security features: login system, anti-impersonation, anti-hack, IP scanning");
        getLogger().info("Owners: " + ownerManager.getOwners().size());
        getLogger().info("Roles loaded: " + roleManager.getRoles().size());
        // Reads ai.enabled with a default of false; the AI modules were constructed above
        // regardless, and this branch only chooses the log message.
        if (getConfig().getBoolean("ai.enabled", false)) {
            getLogger().info("[AI] Gemini AI integration is ENABLED.");
        } else {
            getLogger().info("[AI] Gemini AI integration is disabled.");
        }
    }

    /**
     * Creates the shared Gemini manager and action executor first, because all seven AI modules
     * take both in their constructors. Only the chat moderation, command abuse and watchlist
     * modules are registered as event listeners. Any exception ends the whole block, so a failure
     * in one constructor also leaves the later modules unbuilt and no AI listener registered.
     */
    private void initAI() {
        try {
            geminiAIManager = new GeminiAIManager(this);
            aiActionExecutor = new AIActionExecutor(this);
            watchlistAI = new WatchlistAI(this, geminiAIManager, aiActionExecutor);
            chatModerationAI = new ChatModerationAI(this, geminiAIManager, aiActionExecutor);
            joinThreatAnalysisAI = new JoinThreatAnalysisAI(this, geminiAIManager, aiActionExecutor);
            commandAbuseAI = new CommandAbuseAI(this, geminiAIManager, aiActionExecutor);
            appealReviewAI = new AppealReviewAI(this, geminiAIManager, aiActionExecutor);
            securityReportAI = new SecurityReportAI(this, geminiAIManager, aiActionExecutor);
            loginAnomalyAI = new LoginAnomalyAI(this, geminiAIManager, aiActionExecutor);

            getServer().getPluginManager().registerEvents(chatModerationAI, this);
            getServer().getPluginManager().registerEvents(commandAbuseAI, this);
            getServer().getPluginManager().registerEvents(watchlistAI, this);
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "[AI] Failed to initialize AI modules: " + e.getMessage(), e);
        }
    }

    /**
     * Each step is guarded by a null check because onEnable may have failed before reaching that
     * assignment. The restart countdown is stopped first. Data is saved next, and the audit logger
     * is closed only after those saves.
     */
    @Override
    public void onDisable() {
        if (restartManager != null) {
            // The countdown is cancelled quietly before shutdown so no restart broadcast or action
            // runs while the plugin is being disabled.
            restartManager.cancelCountdownSilently();
            restartManager.shutdown();
        }
        if (updateManager != null) {
            updateManager.onDisable();
        }
        if (homeManager != null) {
            homeManager.save();
        }
        if (warpManager != null) {
            warpManager.save();
        }
        if (roleManager != null) {
            roleManager.savePlayerRoles();
        }
        if (sessionManager != null) {
            sessionManager.saveAllSessions();
        }
        if (auditLogger != null) {
            auditLogger.close();
        }
        if (loginManager != null) {
            loginManager.onDisable();
        }
        // The security report module is shut down last, after the core managers have saved and
        // closed.
        if (securityReportAI != null) {
            securityReportAI.shutdown();
        }
        getLogger().info("FortressCore has been disabled.");
    }

    /**
     * Maps each legacy file in the data folder root to its new subfolder: sessions, homes and
     * warps go to data/; bans, owners, whitelists, mutes, 2FA and bug reports go to storage/; logs
     * go to logs/; AI files go to ai/.
     */
    private void migrateDataFiles() {
        migrateFile("sessions.yml", "data/sessions.yml");
        migrateFile("audit-log.yml", "logs/audit-log.yml");
        migrateFile("owners.yml", "storage/owners.yml");
        migrateFile("bans.yml", "storage/bans.yml");
        migrateFile("ip-bans.yml", "storage/ip-bans.yml");
        migrateFile("homes.yml", "data/homes.yml");
        migrateFile("warps.yml", "data/warps.yml");
        migrateFile("whitelist.yml", "storage/whitelist.yml");
        migrateFile("ipwhitelist.json", "storage/ipwhitelist.json");
        migrateFile("mutes.json", "storage/mutes.json");
        migrateFile("2fa.json", "storage/2fa.json");
        migrateFile("bugreports.yml", "storage/bugreports.yml");
        migrateFile("ai-watchlist.yml", "ai/ai-watchlist.yml");
        migrateFile("ai-login-data.yml", "ai/ai-login-data.yml");
        migrateFile("appeals.yml", "ai/appeals.yml");
        migrateFile("ip-log.yml", "logs/ip-log.yml");
    }

    /**
     * A move happens only when the old file exists and the new one does not, so existing data is
     * never overwritten and later startups do nothing. For example, a root bans.yml with no
     * storage/bans.yml is moved, but if both exist the root copy stays where it is. A failed move
     * is logged, and the file stays at its old location.
     */
    private void migrateFile(String sourceName, String targetPath) {
        File source = new File(getDataFolder(), sourceName);
        File target = new File(getDataFolder(), targetPath);
        if (source.exists() && !target.exists()) {
            try {
                Files.move(source.toPath(), target.toPath());
                getLogger().info("[Migration] Moved " + sourceName + " to " + targetPath);
            } catch (Exception e) {
                getLogger().warning("[Migration] Failed to move " + sourceName + ": " + e.getMessage());
            }
        }
    }

    /**
     * One CommandRouter instance serves as executor and tab completer for every command declared
     * in plugin.yml; a name for which getCommand returns null is skipped rather than failing
     * startup.
     */
    private void registerCommands() {
        CommandRouter router = new CommandRouter();
        for (String cmd : getDescription().getCommands().keySet()) {
            PluginCommand bukkitCmd = getCommand(cmd);
            if (bukkitCmd != null) {
                bukkitCmd.setExecutor(router);
                bukkitCmd.setTabCompleter(router);
            }
        }
    }

    /**
     * Static access point for code that has no plugin reference; returns null before onEnable
     * runs.
     */
    public static FortressCore getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    public OwnerManager getOwnerManager() {
        return ownerManager;
    }

    public RoleManager getRoleManager() {
        return roleManager;
    }

    public BanManager getBanManager() {
        return banManager;
    }

    public IPScannerManager getIPScannerManager() {
        return ipScannerManager;
    }

    public AntiHackManager getAntiHackManager() {
        return antiHackManager;
    }

    public AuditLogger getAuditLogger() {
        return auditLogger;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public TabManager getTabManager() {
        return tabManager;
    }

    public VanishManager getVanishManager() {
        return vanishManager;
    }

    public MessagingManager getMessagingManager() {
        return messagingManager;
    }

    public TeleportManager getTeleportManager() {
        return teleportManager;
    }

    public HomeManager getHomeManager() {
        return homeManager;
    }

    public WarpManager getWarpManager() {
        return warpManager;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    public PlayerEventListener getEventListener() {
        return eventListener;
    }

    public OfflineInvseeListener getOfflineInvseeListener() {
        return offlineInvseeListener;
    }

    public TwoFactorAuthManager getTwoFactorAuthManager() {
        return twoFactorAuthManager;
    }

    public KickManager getKickManager() {
        return kickManager;
    }

    public MuteManager getMuteManager() {
        return muteManager;
    }

    public CommandSpyManager getCommandSpyManager() {
        return commandSpyManager;
    }

    public SecurityAlertManager getSecurityAlertManager() {
        return securityAlertManager;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public RateLimiterManager getRateLimiterManager() {
        return rateLimiterManager;
    }

    public WhitelistManager getWhitelistManager() {
        return whitelistManager;
    }

    public IpWhitelistManager getIpWhitelistManager() {
        return ipWhitelistManager;
    }

    public GeminiAIManager getGeminiAIManager() {
        return geminiAIManager;
    }

    public AIActionExecutor getAIActionExecutor() {
        return aiActionExecutor;
    }

    public ChatModerationAI getChatModerationAI() {
        return chatModerationAI;
    }

    public JoinThreatAnalysisAI getJoinThreatAnalysisAI() {
        return joinThreatAnalysisAI;
    }

    public CommandAbuseAI getCommandAbuseAI() {
        return commandAbuseAI;
    }

    public AppealReviewAI getAppealReviewAI() {
        return appealReviewAI;
    }

    public SecurityReportAI getSecurityReportAI() {
        return securityReportAI;
    }

    public WatchlistAI getWatchlistAI() {
        return watchlistAI;
    }

    public LoginAnomalyAI getLoginAnomalyAI() {
        return loginAnomalyAI;
    }

    public UpdateManager getUpdateManager() {
        return updateManager;
    }

    public RestartManager getRestartManager() {
        return restartManager;
    }

    public BugReportManager getBugReportManager() {
        return bugReportManager;
    }

    public BackManager getBackManager() {
        return backManager;
    }

    /**
     * In-memory set of player UUIDs awaiting an inventory clear; it is not saved to disk, so
     * entries are lost when the server stops. The concurrent key set lets callers on different
     * threads add and remove entries without extra locking.
     */
    private final Set<UUID> pendingInventoryClears =
        ConcurrentHashMap.newKeySet();

    /**
     * Adding a UUID that is already present leaves the set unchanged.
     */
    public void addPendingInventoryClear(UUID uuid) {
        pendingInventoryClears.add(uuid);
    }

    /**
     * Returns true only when the UUID was present, so a caller can check and consume the pending
     * clear in a single call.
     */
    public boolean removePendingInventoryClear(UUID uuid) {
        return pendingInventoryClears.remove(uuid);
    }

    /**
     * Checks for a pending clear without consuming it; use removePendingInventoryClear to clear
     * the flag.
     */
    public boolean hasPendingInventoryClear(UUID uuid) {
        return pendingInventoryClears.contains(uuid);
    }
}
