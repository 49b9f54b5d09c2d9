/*
 * Runs server restarts on a schedule and on demand. A scheduler task runs about once a second and
 * compares the current minute in the configured zone with the parsed restart times. It records
 * which day each slot last fired, can hold a slot back while players are online, and otherwise
 * starts a countdown. The countdown task ticks once a second: it sends chat warnings, titles,
 * sounds and action-bar text, and at zero it kicks players, saves plugin data and runs the
 * configured console command. The command handlers check permission, then start, cancel, report or
 * edit the schedule; edits go back to the config through reloadConfiguration. Both tasks and the
 * status view share countdownActive, countdownSeconds and currentReason.
 */
package me.fortress.fortresscore.manager;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages scheduled and manual server restarts with configurable countdown,
 * warnings, notifications (chat/title/actionbar), and shutdown sequence.
 */
public class RestartManager {

    private final FortressCore plugin;
    private final ConfigManager config;

    /**
     * Kept sorted ascending after each load, and getNextRestartTime depends on that order.
     */
    private List<LocalTime> scheduledTimes = new ArrayList<>();
    /**
     * Sorted descending, so index 0 is the longest warning, which is the default countdown length.
     */
    private List<Integer> warningSeconds = new ArrayList<>();
    private BukkitTask schedulerTask;
    private BukkitTask countdownTask;

    /**
     * Guards against a second countdown and tells the countdown tick to do nothing once it is
     * cleared.
     */
    private boolean countdownActive = false;
    /**
     * Seconds left in the countdown; it is 0 when no countdown runs.
     */
    private int countdownSeconds = 0;
    private String currentReason = "";
    /**
     * Used for both the minute comparison and the date string, so both are read in the same zone.
     */
    private ZoneId timezone = ZoneOffset.UTC;

    // Configurable settings
    private org.bukkit.Sound configuredSound;
    /**
     * Cast to float when the sound plays.
     */
    private double soundPitch;
    private boolean soundEnabled;
    private boolean titleEnabled;
    private String titleText;
    private String subtitleText;
    private boolean actionBarEnabled;
    /**
     * Used as a modulus in the countdown tick, so it must be a positive number of seconds.
     */
    private int actionBarUpdateSeconds;
    private String actionBarMessage;
    private String restartCommand;
    private String kickMessage;
    private boolean postponeIfPlayersOnline;
    /**
     * In seconds; it is turned into epoch millis when a slot is postponed.
     */
    private int postponeCheckIntervalSeconds;

    // Track last triggered date per scheduled time to prevent duplicate triggers
    private final Map<LocalTime, String> lastTriggeredDate = new HashMap<>();
    // Slot postponed because players were online, and when (epoch millis) it is checked again
    private LocalTime postponedSlot;
    /**
     * Epoch millis, compared with System.currentTimeMillis in checkSchedule.
     */
    private long postponedRecheckAt;

    /**
     * Produces the date string stored in lastTriggeredDate, so a slot fires at most once per
     * calendar day in the configured zone.
     */
    private final java.time.format.DateTimeFormatter dateFormatter =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Used for both parsing and display, so a time must have two-digit hours: "04:00" parses and
     * "4:00" does not.
     */
    private final java.time.format.DateTimeFormatter timeFormatter =
            java.time.format.DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Configuration must be loaded before the times are logged and before the scheduler starts
     * reading them.
     */
    public RestartManager(FortressCore plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        loadConfiguration();
        logScheduledTimes();
        startScheduler();
    }

    /**
     * Loads restart configuration from the config manager.
     * Called on startup and after reload.
     */
    private void loadConfiguration() {
        // The trigger dates are wiped together with the times, because they are keyed by LocalTime
        // values that may no longer exist after a reload.
        scheduledTimes.clear();
        warningSeconds.clear();
        lastTriggeredDate.clear();

        // ZoneId.of throws on an unknown or malformed id, and the catch turns that into a UTC
        // fallback.
        String tzId = config.getRestartTimezone();
        try {
            timezone = ZoneId.of(tzId);
        } catch (Exception e) {
            plugin.getLogger().warning("[RestartManager] Invalid timezone '" + tzId + "', falling back to UTC.");
            timezone = ZoneOffset.UTC;
        }

        // Each entry is trimmed and parsed on its own, so one bad entry is skipped with a warning
        // and the rest still load. Duplicates stay in the list, but they share one
        // lastTriggeredDate key, so only the first fires.
        for (String timeStr : config.getRestartTimes()) {
            try {
                LocalTime t = LocalTime.parse(timeStr.trim(), timeFormatter);
                scheduledTimes.add(t);
            } catch (Exception e) {
                plugin.getLogger().warning("[RestartManager] Invalid restart time '" + timeStr + "', skipping.");
            }
        }
        // Ascending order lets getNextRestartTime return the first time after now.
        scheduledTimes.sort(Comparator.naturalOrder());

        // The list is copied before sorting. For example, warnings [10, 60, 30] become [60, 30,
        // 10].
        warningSeconds = new ArrayList<>(config.getRestartWarnings());
        warningSeconds.sort(Comparator.reverseOrder());

        // Cache config values for the notification system
        soundEnabled = config.isRestartSoundEnabled();
        soundPitch = config.getRestartSoundPitch();
        String soundName = config.getRestartSound();
        // The sound is resolved only when sound is enabled. Otherwise configuredSound keeps its
        // earlier value, which playSoundToAll ignores because it checks soundEnabled first.
        if (soundEnabled && soundName != null && !soundName.isEmpty()) {
            try {
                configuredSound = org.bukkit.Sound.valueOf(soundName.toUpperCase());
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("[RestartManager] Invalid sound name '" + soundName + "'. Sound will be skipped.");
                configuredSound = null;
            }
        }
        titleEnabled = config.isRestartTitleEnabled();
        titleText = config.getRestartTitleText();
        subtitleText = config.getRestartSubtitleText();
        actionBarEnabled = config.isRestartActionBarEnabled();
        actionBarUpdateSeconds = config.getRestartActionBarUpdateSeconds();
        actionBarMessage = config.getRestartActionBarMessage();
        restartCommand = config.getRestartCommand();
        kickMessage = config.getRestartKickMessage();
        postponeIfPlayersOnline = config.isPostponeIfPlayersOnline();
        postponeCheckIntervalSeconds = config.getPostponeCheckIntervalSeconds();
    }

    /**
     * Reloads all restart configuration without restarting the server.
     * Cancels any active countdown, restarts the scheduler, and resets state.
     */
    public void reloadConfiguration() {
        // The countdown is dropped without a chat message and the scheduler is stopped before the
        // lists are rebuilt. The scheduler is then started fresh.
        cancelCountdownSilently();
        if (schedulerTask != null) {
            schedulerTask.cancel();
            schedulerTask = null;
        }
        loadConfiguration();
        logScheduledTimes();
        startScheduler();
    }

    /**
     * Writes the loaded times and the zone to the server log, or a notice when no times are set.
     */
    private void logScheduledTimes() {
        if (scheduledTimes.isEmpty()) {
            plugin.getLogger().info("[FortressCore] No scheduled restart times configured.");
            return;
        }
        String times = scheduledTimes.stream()
                .map(t -> t.format(timeFormatter))
                .collect(Collectors.joining(", "));
        plugin.getLogger().info("[FortressCore] Restart scheduled at: " + times + " (" + timezone.getId() + ")");
    }

    /**
     * Cancelling any earlier timer keeps a single schedule check running. At the normal 20 ticks
     * per second, the 20-tick delay and period mean one check per second, with the first after one
     * second.
     */
    private void startScheduler() {
        if (schedulerTask != null && !schedulerTask.isCancelled()) {
            schedulerTask.cancel();
        }
        // Check every second
        schedulerTask = Bukkit.getScheduler().runTaskTimer(plugin, this::checkSchedule, 20L, 20L);
    }

    /**
     * Stops the countdown without broadcasting, then the scheduler. Unlike reload, it does not
     * start the scheduler again.
     */
    public void shutdown() {
        cancelCountdownSilently();
        if (schedulerTask != null && !schedulerTask.isCancelled()) {
            schedulerTask.cancel();
            schedulerTask = null;
        }
    }

    /**
     * Checks if the current time matches any scheduled restart time.
     * Runs every second.
     */
    private void checkSchedule() {
        // The enabled flag is read from the config on every check instead of being cached.
        // Scheduled restarts are skipped while any countdown, including a manual one, is running.
        if (!config.isRestartEnabled()) return;
        if (countdownActive) return;
        if (scheduledTimes.isEmpty()) return;

        // Truncated to the minute, so a slot matches on every check during its minute.
        // lastTriggeredDate stops the repeats.
        LocalTime now = LocalTime.now(timezone).withSecond(0).withNano(0);
        String today = LocalDate.now(timezone).format(dateFormatter);

        for (LocalTime scheduled : scheduledTimes) {
            // A postponed slot is due again once its check interval has passed.
            boolean recheck = scheduled.equals(postponedSlot) && System.currentTimeMillis() >= postponedRecheckAt;
            if (!now.equals(scheduled) && !recheck) continue;

            // Prevent duplicate triggers on the same day
            String lastDate = lastTriggeredDate.get(scheduled);
            // A slot that already fired today is skipped unless it is being rechecked.
            if (today.equals(lastDate) && !recheck) continue;

            // Recorded before the postpone check, so a slot triggers once within its minute; a
            // postponed slot is checked again through postponedSlot instead.
            if (!recheck) lastTriggeredDate.put(scheduled, today);
            // The postponement is cleared before the player check. If players are still online, it
            // is set again a few lines below.
            postponedSlot = null;

            // Postpone restart if players are online (configurable)
            if (postponeIfPlayersOnline && !Bukkit.getOnlinePlayers().isEmpty()) {
                // The %interval% placeholder receives the recheck interval in seconds.
                broadcast(TextUtil.toComponent(config.getPrefix() +
                        config.getMessage("restart_postponed").replace("%interval%", String.valueOf(postponeCheckIntervalSeconds))));
                plugin.getAuditLogger().log("RESTART_POSTPONED", "system",
                        "Restart at " + scheduled.format(timeFormatter) + " postponed — players online");
                postponedSlot = scheduled;
                // For example, an interval of 300 gives a recheck 300000 ms later.
                postponedRecheckAt = System.currentTimeMillis() + postponeCheckIntervalSeconds * 1000L;
                // Continues to the remaining slots instead of starting a countdown.
                continue;
            }

            // The countdown runs for the longest warning, so that warning is shown first. Warnings
            // [300, 60, 10] give 300 seconds, and with no warnings the length is 60 seconds.
            int maxWarning = warningSeconds.isEmpty() ? 60 : warningSeconds.get(0);
            startCountdown(maxWarning, "scheduled");
            // Only one countdown can start per check.
            return;
        }
    }

    /**
     * Starts a restart countdown. ALL online players (ops and non-ops) can see it.
     */
    public void startCountdown(int totalSeconds, String reason) {
        // Does nothing while a countdown runs. handleNow and handleIn cancel silently first so
        // that their new values take effect.
        if (countdownActive) return;

        countdownActive = true;
        currentReason = reason;
        // One more than the length, as the first tick decrements before it shows the time.
        countdownSeconds = totalSeconds + 1;

        plugin.getLogger().info("[FortressCore] Restart countdown started: " + totalSeconds + "s (" + reason + ")");

        // Notify owners about the restart
        String ownerMsg = config.getPrefix() + "&cRestart countdown started: &e" + totalSeconds + "s &7(" + reason + ")";
        // Only players that OwnerManager reports as owners get the start notice.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (plugin.getOwnerManager().isOwner(player.getUniqueId())) {
                player.sendMessage(TextUtil.toComponent(ownerMsg));
            }
        }

        // Audit log
        String auditEvent = "scheduled".equalsIgnoreCase(reason) ? "RESTART_SCHEDULED" : "RESTART_MANUAL";
        // Any reason other than "scheduled" (compared case-insensitively) is logged as a manual
        // restart.
        plugin.getAuditLogger().log(auditEvent, "system",
                reason + " restart countdown started (" + totalSeconds + "s)");

        // Run countdown every second
        if (countdownTask != null && !countdownTask.isCancelled()) {
            // Clears any task left from an earlier countdown, so two ticks never decrement the
            // same counter.
            countdownTask.cancel();
        }

        // A delay of 0 and a period of 20 ticks run the first tick at once and then one tick per
        // second.
        countdownTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Stops work in a tick that runs after the countdown was cancelled or after the
            // restart ran.
            if (!countdownActive) return;

            // Decremented before any check. The first tick runs at the start and shows totalSeconds,
            // with its warning; with 60 seconds, the restart runs on the 61st tick, 60 seconds later.
            countdownSeconds--;

            // Warning broadcasts
            if (warningSeconds.contains(countdownSeconds)) {
                // A warning fires only on an exact match with the seconds left. A warning longer
                // than the countdown never shows: with 30 seconds and warnings [60, 10], only 10
                // fires.
                String msg = config.getPrefix() + config.getMessage("restart_scheduled")
                        .replace("%time%", formatTime(countdownSeconds))
                        .replace("%reason%", currentReason);
                broadcast(TextUtil.toComponent(msg));
                playSoundToAll();
            }

            // Final countdown: title + sound for last 10 seconds
            if (countdownSeconds <= 10 && titleEnabled) {
                // Runs on every tick from 10 down to 0, so the title and sound repeat each second.
                // A tick that is also a warning plays the sound twice.
                net.kyori.adventure.text.Component mainTitle = TextUtil.toComponent(titleText);
                net.kyori.adventure.text.Component subTitle = TextUtil.toComponent(subtitleText.replace("%seconds%", String.valueOf(countdownSeconds)));
                net.kyori.adventure.title.Title title = net.kyori.adventure.title.Title.title(mainTitle, subTitle);
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.showTitle(title);
                }
                playSoundToAll();
            }

            // Final imminent message at 10 seconds (chat)
            if (countdownSeconds == 10) {
                // Sent once, on the tick that shows exactly 10 seconds.
                broadcast(TextUtil.toComponent(config.getPrefix() +
                        config.getMessage("restart_imminent").replace("%seconds%", String.valueOf(countdownSeconds))));
            }

            // Action bar updates at configured interval
            if (actionBarEnabled && countdownSeconds > 0 && countdownSeconds % actionBarUpdateSeconds == 0) {
                // With an interval of 5, the bar updates at 60, 55, … 5 and is skipped at 0.
                net.kyori.adventure.text.Component actionBar = TextUtil.toComponent(
                        actionBarMessage.replace("%time%", formatTime(countdownSeconds))
                                .replace("%reason%", currentReason));
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.sendActionBar(actionBar);
                }
            }

            if (countdownSeconds <= 0) {
                // Runs on the tick that reaches 0, after that tick's title and sound.
                executeRestart();
            }
        }, 0L, 20L);
    }

    /**
     * Cancels an active restart countdown.
     */
    public void cancelCountdown() {
        // Broadcasts the cancellation and writes it to the audit log.
        cancelCountdownInternal(false);
    }

    /**
     * Cancels an active restart countdown without broadcasting.
     */
    public void cancelCountdownSilently() {
        // Used when a countdown is replaced or torn down, so players see no cancel message.
        cancelCountdownInternal(true);
    }

    /**
     * Returns early when no countdown is running and no live task exists, so repeated cancels do
     * nothing and log nothing.
     */
    private void cancelCountdownInternal(boolean silent) {
        if (!countdownActive && (countdownTask == null || countdownTask.isCancelled())) return;

        if (countdownTask != null && !countdownTask.isCancelled()) {
            countdownTask.cancel();
        }

        // Resets the shared state read by the status view and the getters.
        countdownActive = false;
        countdownSeconds = 0;
        currentReason = "";

        if (!silent) {
            // Only the non-silent path tells players and the audit log. The server log line below
            // is written either way.
            broadcast(TextUtil.toComponent(config.getPrefix() + config.getMessage("restart_cancelled")));
            plugin.getAuditLogger().log("RESTART_CANCELLED", "system", "Restart countdown cancelled");
        }

        plugin.getLogger().info("[FortressCore] Restart countdown cancelled.");
    }

    /**
     * Executes the restart - kicks all players and runs restart command.
     * Sequence: kick players → save data → run command.
     */
    private void executeRestart() {
        // The flag is cleared and the task cancelled first, so no further tick can run the restart
        // again.
        countdownActive = false;

        if (countdownTask != null && !countdownTask.isCancelled()) {
            countdownTask.cancel();
        }

        // Kick all players with configured message
        net.kyori.adventure.text.Component kickComponent = TextUtil.toComponent(kickMessage);
        // Players are kicked before data is saved, so their state is final when the saves run.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.kick(kickComponent);
        }

        // Run restart command
        plugin.getLogger().info("[FortressCore] Executing restart command: " + restartCommand);

        // Audit log before restart
        plugin.getAuditLogger().log("RESTART_EXECUTED", "system", currentReason + " restart executed");

        // Ensure all data is saved before shutdown
        savePluginData();

        // The command is dispatched as the console on the next server tick through runTask, after
        // the kicks, saves and audit close above.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), restartCommand);
        });
    }

    /**
     * Saves all plugin data to disk before server restart/shutdown.
     */
    private void savePluginData() {
        // Each save has its own try, so a failure in one still lets the others run. The audit
        // logger is closed last, after RESTART_EXECUTED has been written.
        try {
            plugin.getRoleManager().savePlayerRoles();
        } catch (Exception e) {
            plugin.getLogger().warning("[RestartManager] Failed to save player roles: " + e.getMessage());
        }
        try {
            plugin.getSessionManager().saveAllSessions();
        } catch (Exception e) {
            plugin.getLogger().warning("[RestartManager] Failed to save sessions: " + e.getMessage());
        }
        try {
            plugin.getAuditLogger().close();
        } catch (Exception e) {
            plugin.getLogger().warning("[RestartManager] Failed to flush audit log: " + e.getMessage());
        }
    }

    // --- Command handlers ---

    /**
     * Immediate restart using the longest configured warning (or 60s if none).
     */
    public void handleNow(CommandSender sender, String reason) {
        // Console senders always pass; players need the restart permission node.
        if (!hasRestartPermission(sender)) {
            sender.sendMessage(TextUtil.toComponent(config.getPrefix() + config.getMessage("no_permission")));
            return;
        }

        // Uses the same length rule as a scheduled restart: the longest warning, or 60 seconds.
        int duration = warningSeconds.isEmpty() ? 60 : warningSeconds.get(0);
        String playerName = sender instanceof Player ? ((Player) sender).getName() : "Console";
        // A null or empty reason becomes "manual", which is also logged as RESTART_MANUAL.
        String actualReason = reason != null && !reason.isEmpty() ? reason : "manual";

        // A running countdown is replaced, so this duration and reason take effect.
        cancelCountdownSilently();
        // The %player% placeholder is the player's name, or "Console" for any other sender.
        broadcast(TextUtil.toComponent(config.getPrefix() + config.getMessage("restart_forced").replace("%player%", playerName)));
        startCountdown(duration, actualReason);
    }

    /**
     * Delayed restart with custom duration.
     */
    public void handleIn(CommandSender sender, String durationStr, String reason) {
        if (!hasRestartPermission(sender)) {
            sender.sendMessage(TextUtil.toComponent(config.getPrefix() + config.getMessage("no_permission")));
            return;
        }

        // Unparseable input gives -1. Zero and negative values are rejected together here, so "0m"
        // and "-5s" both fail.
        int seconds = parseDuration(durationStr);
        if (seconds <= 0) {
            sender.sendMessage(TextUtil.toComponent(config.getPrefix() + "&cInvalid duration. Use: /restart in <seconds|minutes>"));
            return;
        }

        // The default reason is "command", so the audit event is RESTART_MANUAL.
        String actualReason = reason != null && !reason.isEmpty() ? reason : "command";
        String playerName = sender instanceof Player ? ((Player) sender).getName() : "Console";

        // Replaces any running countdown without a cancel broadcast.
        cancelCountdownSilently();
        broadcast(TextUtil.toComponent(config.getPrefix() + config.getMessage("restart_forced").replace("%player%", playerName)));
        startCountdown(seconds, actualReason);
    }

    /**
     * Cancels the active restart countdown.
     */
    public void handleCancel(CommandSender sender) {
        if (!hasRestartPermission(sender)) {
            sender.sendMessage(TextUtil.toComponent(config.getPrefix() + config.getMessage("no_permission")));
            return;
        }

        // Sends an explicit error when nothing is running, instead of letting cancelCountdown
        // return without a word.
        if (!countdownActive) {
            sender.sendMessage(TextUtil.toComponent(config.getPrefix() + "&cNo restart countdown is currently active."));
            return;
        }

        cancelCountdown();
    }

    /**
     * Shows the current restart status.
     */
    public void handleStatus(CommandSender sender) {
        // Players with the admin node can view the status without the restart node.
        boolean isAdmin = sender instanceof Player player && plugin.getRoleManager().hasPermission(player, "fortresscore.admin");
        if (!hasRestartPermission(sender) && !isAdmin) {
            sender.sendMessage(TextUtil.toComponent(config.getPrefix() + config.getMessage("no_permission")));
            return;
        }

        sender.sendMessage(TextUtil.toComponent("&6&l--- Restart Status ---"));
        sender.sendMessage(TextUtil.toComponent("&7Countdown active: " + (countdownActive ? "&cYes" : "&aNo")));

        if (countdownActive) {
            // Shows seconds left through formatTime, so 90 seconds reads "1 minute".
            sender.sendMessage(TextUtil.toComponent("&7Time remaining: &e" + formatTime(countdownSeconds)));
            sender.sendMessage(TextUtil.toComponent("&7Reason: &e" + currentReason));
        }

        // Uses the wall clock and ignores any postponed slot.
        sender.sendMessage(TextUtil.toComponent("&7Next scheduled: &e" + getNextRestartTime()));
        sender.sendMessage(TextUtil.toComponent("&7Scheduled times: &e" +
                scheduledTimes.stream().map(t -> t.format(timeFormatter)).collect(Collectors.joining(", "))));
        sender.sendMessage(TextUtil.toComponent("&7Timezone: &e" + timezone.getId()));
    }

    /**
     * Adds a scheduled restart time at runtime.
     */
    public void handleSetTime(CommandSender sender, String timeStr) {
        if (!hasRestartPermission(sender)) {
            sender.sendMessage(TextUtil.toComponent(config.getPrefix() + config.getMessage("no_permission")));
            return;
        }

        LocalTime newTime;
        try {
            // The same HH:mm parse as loading, so "4:00" is refused.
            newTime = LocalTime.parse(timeStr.trim(), timeFormatter);
        } catch (Exception e) {
            sender.sendMessage(TextUtil.toComponent(config.getPrefix() + "&cInvalid time format. Use HH:mm."));
            return;
        }

        // Works on a copy of the stored strings. The duplicate check compares text, not parsed
        // times.
        List<String> times = new ArrayList<>(config.getRestartTimes());
        String formatted = newTime.format(timeFormatter);
        if (times.contains(formatted)) {
            sender.sendMessage(TextUtil.toComponent(config.getPrefix() + "&cThat time is already scheduled."));
            return;
        }

        times.add(formatted);
        // String order matches time order because HH:mm is zero-padded.
        times.sort(String::compareTo);
        config.saveRestartTimes(times);
        // Reloading also cancels any running countdown silently, including one started by hand.
        reloadConfiguration();

        sender.sendMessage(TextUtil.toComponent(config.getPrefix() + "&aRestart time &e" + formatted + " &aadded."));
        plugin.getAuditLogger().log("RESTART_CONFIG", sender.getName(), "Added restart time " + formatted);
    }

    /**
     * Removes a scheduled restart time at runtime.
     */
    public void handleRemoveTime(CommandSender sender, String timeStr) {
        if (!hasRestartPermission(sender)) {
            sender.sendMessage(TextUtil.toComponent(config.getPrefix() + config.getMessage("no_permission")));
            return;
        }

        List<String> times = new ArrayList<>(config.getRestartTimes());
        // Removal matches the stored text exactly after trimming: input "4:00" does not remove a
        // stored "04:00".
        if (!times.remove(timeStr.trim())) {
            sender.sendMessage(TextUtil.toComponent(config.getPrefix() + "&cThat time is not in the schedule."));
            return;
        }

        // The schedule is saved, then reloaded into memory.
        config.saveRestartTimes(times);
        reloadConfiguration();

        // Echoes the input as typed, not a normalised time.
        sender.sendMessage(TextUtil.toComponent(config.getPrefix() + "&aRestart time &e" + timeStr + " &aremoved."));
        plugin.getAuditLogger().log("RESTART_CONFIG", sender.getName(), "Removed restart time " + timeStr);
    }

    /**
     * Reloads restart configuration without restarting the server.
     */
    public void handleReload(CommandSender sender) {
        if (!hasRestartPermission(sender)) {
            sender.sendMessage(TextUtil.toComponent(config.getPrefix() + config.getMessage("no_permission")));
            return;
        }

        // Has the same effect on countdowns as the set and remove commands.
        reloadConfiguration();

        sender.sendMessage(TextUtil.toComponent(config.getPrefix() + "&aRestart configuration reloaded."));
        // Player senders are logged by name and all others as "Console".
        String name = sender instanceof Player ? ((Player) sender).getName() : "Console";
        plugin.getAuditLogger().log("RESTART_CONFIG", name, "Reloaded restart configuration");
    }

    // --- Getters ---

    public boolean isCountdownActive() {
        return countdownActive;
    }

    public int getCountdownSeconds() {
        // 0 when no countdown is active.
        return countdownSeconds;
    }

    public String getCurrentReason() {
        return currentReason;
    }

    /**
     * Compares against the unrounded current time, so a slot counts as past once its minute has
     * begun. With times [04:00, 16:00] at 17:30, it returns 04:00 with tomorrow's date.
     */
    public String getNextRestartTime() {
        if (scheduledTimes.isEmpty()) return "N/A";
        LocalTime now = LocalTime.now(timezone);
        LocalDate today = LocalDate.now(timezone);
        for (LocalTime t : scheduledTimes) {
            if (t.isAfter(now)) {
                return t.format(timeFormatter) + " (" + timezone.getId() + ")";
            }
        }
        return scheduledTimes.get(0).format(timeFormatter) + " " + today.plusDays(1) + " (" + timezone.getId() + ")";
    }

    // --- Helper methods ---

    public String formatTime(int seconds) {
        // Leftover seconds are dropped. 3725 gives "1 hour 2 minutes", 3600 gives "1 hour" and 90
        // gives "1 minute".
        if (seconds >= 3600) {
            int hours = seconds / 3600;
            int mins = (seconds % 3600) / 60;
            String h = hours == 1 ? "hour" : "hours";
            String m = mins == 1 ? "minute" : "minutes";
            if (mins > 0) return hours + " " + h + " " + mins + " " + m;
            return hours + " " + h;
        } else if (seconds >= 60) {
            int mins = seconds / 60;
            String m = mins == 1 ? "minute" : "minutes";
            return mins + " " + m;
        } else {
            String s = seconds == 1 ? "second" : "seconds";
            return seconds + " " + s;
        }
    }

    /**
     * Takes a number with an optional h, m or s suffix, case-insensitive. A bare number counts as
     * seconds.
     */
    private int parseDuration(String input) {
        if (input == null || input.isEmpty()) return -1;

        input = input.trim().toLowerCase();

        try {
            if (input.endsWith("h")) {
                // "2h" gives 7200. A decimal such as "1.5h" throws NumberFormatException and
                // returns -1.
                int hours = Integer.parseInt(input.substring(0, input.length() - 1));
                return hours * 3600;
            } else if (input.endsWith("m")) {
                int minutes = Integer.parseInt(input.substring(0, input.length() - 1));
                // "5m" gives 300.
                return minutes * 60;
            } else if (input.endsWith("s")) {
                return Integer.parseInt(input.substring(0, input.length() - 1));
            } else {
                return Integer.parseInt(input);
            }
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Each message also goes to the console, so chat broadcasts appear in the server log.
     */
    private void broadcast(net.kyori.adventure.text.Component message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(message);
        }
        Bukkit.getConsoleSender().sendMessage(message);
    }

    /**
     * Plays at each player's own location at full volume. It does nothing when sound is disabled
     * or the name did not resolve.
     */
    private void playSoundToAll() {
        if (!soundEnabled || configuredSound == null) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.playSound(player.getLocation(), configuredSound, 1.0f, (float) soundPitch);
        }
    }

    /**
     * The console always passes and players are checked through RoleManager. Any other sender type
     * is refused.
     */
    private boolean hasRestartPermission(CommandSender sender) {
        if (sender instanceof ConsoleCommandSender) return true;
        if (sender instanceof Player player) {
            return plugin.getRoleManager().hasPermission(player, "fortresscore.restart");
        }
        return false;
    }
}
