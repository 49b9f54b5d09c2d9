/*
 * Drives the plug-in through scripted console and player lines and checks the transcript they
 * produce, the files it saves and what survives a restart. Each test feeds lines to run, whose
 * returned text the assertions search for messages, kicks and audit entries. Settings needed from
 * startup go through configure. Tests that change settings mid-test edit config.yml on disk and
 * then reload or restart. The restart tests depend on the wall clock and on waits long enough for
 * the countdown to reach zero.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.junit.jupiter.api.Test;

/** Admin commands, whitelists, IP blacklist, security alerts, restart, the audit log, the command rate limit. */
class AdminTest extends PluginTest {

    /**
     * The countdown tests look for messages at exactly these seconds, "Restart in 2 seconds" and
     * "in 1 seconds", so changing this list breaks their assertions.
     */
    @Override
    protected void configure(YamlConfiguration config) {
        config.set("restart.warnings", List.of(2, 1));
    }

    /**
     * Reads the raw saved text rather than parsed values, so a test can check how an entry was
     * written, such as a list item or a quoted time.
     */
    private String yaml(String path) throws Exception {
        return Files.readString(dataFile(path).toPath());
    }

    @Test
    void statusAuditlogAndIpinfo() {
        // Bob registers first so he is an account with a stored IP history for ipinfo and a JOIN
        // entry for auditlog.
        run("join Bob 10.0.0.5", "Bob /register secret1 secret1");
        // An ordinary player is refused, while the console lines below pass the permission check.
        assertTrue(run("Bob /fc status").contains("[Bob] [FortressCore] You don't have permission"));
        // Six commands share one transcript: no argument gives the usage line, Zed never joined so
        // is not found, and Nobody has no audit entries.
        String out = run("console fc status", "console fc ipinfo Bob", "console fc ipinfo", "console fc ipinfo Zed",
                "console fc auditlog Bob", "console fc auditlog Nobody");
        assertTrue(out.contains("Players online: 1") && out.contains("Lockdown: Off"), out);
        assertTrue(out.contains("- IP: 10.0.0.5") && out.contains("IP history: 10.0.0.5"), out);
        assertTrue(out.contains("Usage: /fc ipinfo <player>") && out.contains("Player not found."), out);
        assertTrue(out.contains("JOIN [Bob] IP: 10.0.0.5"), out);
        assertTrue(out.contains("No audit log entries found."), out);
    }

    @Test
    void reloadRereadsConfig() throws Exception {
        // The blacklist is edited on disk while the server runs; the first join still gets in,
        // showing the file is not re-read until reload.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set("ip_blacklist", List.of("10.0.0.7"));
        config.save(dataFile("config.yml"));
        assertFalse(run("join Bob 10.0.0.7").contains("(kicked)"));
        assertTrue(run("console fc reload").contains("FortressCore configuration reloaded."));
        // Bob must quit before rejoining, since he is still online from the earlier join.
        assertTrue(run("quit Bob", "join Bob 10.0.0.7").contains("(kicked) Your IP address is blacklisted"));
    }

    @Test
    void nameWhitelistAndItsAddresses() throws Exception {
        assertTrue(run("console whitelist add").contains("Usage: /whitelist add <player>"));
        run("console whitelist on");
        assertTrue(run("join Bob 10.0.0.5").contains("(kicked) You are not whitelisted"));
        // The same name and address that were refused a moment ago now get in once the name is
        // listed.
        assertFalse(run("console whitelist add Bob", "join Bob 10.0.0.5").contains("(kicked)"));
        run("quit Bob", "console whitelist remove Bob", "console whitelist addip 10.0.0.5");
        assertFalse(run("join Bob 10.0.0.5").contains("(kicked)"));
        assertTrue(run("join Carl 10.0.0.6").contains("(kicked) You are not whitelisted"));
        // After a restart the enabled flag and the IP list must both come back from storage.
        restart();
        assertTrue(yaml("storage/whitelist.yml").contains("enabled: true"));
        assertTrue(run("console whitelist list").contains("IP whitelist: 10.0.0.5"));
        assertFalse(run("join Bob 10.0.0.5").contains("(kicked)"));
        assertTrue(run("quit Bob", "console whitelist removeip 10.0.0.5", "join Bob 10.0.0.5")
                .contains("(kicked) You are not whitelisted"));
        // The whitelist file is rewritten by hand and the manager reloaded directly, so Bob is
        // admitted by name although his address was just removed.
        Files.writeString(dataFile("storage/whitelist.yml").toPath(), "enabled: true\nname-whitelist:\n- Bob\n");
        ((FortressCore) Bukkit.getPluginManager().getPlugin("FortressCore")).getWhitelistManager().reload();
        assertFalse(run("join Bob 10.0.0.5").contains("(kicked)"));
    }

    @Test
    void ipWhitelistRefusesOtherAddressesButNotOwners() throws Exception {
        player("Alice");
        // Alice is made owner while online and then leaves; one toggle switches the IP whitelist
        // on.
        run("console owner add Alice", "quit Alice", "console ipwhitelist toggle", "console ipwhitelist add 10.0.0.5");
        String out = run("join Carl 10.0.0.6");
        assertTrue(out.contains("(kicked) Your IP address is not whitelisted."), out);
        // No registration prompt appears, so the address check refuses Carl before the login flow
        // starts.
        assertFalse(out.contains("Please register"), out);
        assertFalse(run("join Bob 10.0.0.5").contains("(kicked)"));
        // Alice's address is not listed, yet as an owner she gets in.
        assertFalse(run("join Alice 10.0.0.9").contains("(kicked)"));
        restart();
        assertTrue(run("console ipwhitelist list").contains("Enabled: Yes"));
        assertTrue(run("join Carl 10.0.0.6").contains("(kicked) Your IP address is not whitelisted."));
        assertFalse(run("join Bob 10.0.0.5").contains("(kicked)"));
        // The refusal is written to the audit log under the refused player's name.
        assertTrue(run("console fc auditlog Carl").contains("IP_WHITELIST_DENY"));
    }

    @Test
    void ipBlacklist() throws Exception {
        assertTrue(run("console ipblacklist add 10.0.0.9").contains("10.0.0.9 added to IP blacklist."));
        assertTrue(run("console ipblacklist add 10.0.0.9").contains("That IP is already blacklisted."));
        assertTrue(run("join Dan 10.0.0.9").contains("(kicked) Your IP address is blacklisted"));
        // The address is saved as a list entry in config.yml, not only held in memory.
        assertTrue(yaml("config.yml").contains("- 10.0.0.9"));
        // Removing an address that was never added is reported rather than ignored.
        assertTrue(run("console ipblacklist remove 10.0.0.8").contains("That IP was not blacklisted."));
        run("console ipblacklist remove 10.0.0.9");
        assertFalse(run("join Dan 10.0.0.9").contains("(kicked)"));
    }

    @Test
    void securityAlertsReachSubscribersUntilTurnedOff() {
        player("Alice");
        run("console owner add Alice");
        assertTrue(run("Alice /security toggle").contains("Subscribed to security alerts."));
        run("join Bob 10.0.0.5");
        // "bob" differs from the online "Bob" only in letter case, which reaches the subscribed
        // owner Alice as an impersonation alert.
        assertTrue(run("join bob 10.0.0.6").contains("[Alice] [SECURITY] [ATTACK] IMPERSONATION"));
        assertTrue(run("console security off").contains("Security alerts disabled."));
        assertFalse(run("join BOB 10.0.0.7").contains("[SECURITY]"));
        // Splitting on the tag and subtracting one counts its occurrences; exactly one means the
        // join after "off" produced no logged alert either.
        assertEquals(1, run("console fc auditlog System").split("SECURITY_ALERT").length - 1);
    }

    @Test
    void restartCountdownKicksEveryoneAtZero() {
        player("Bob");
        assertTrue(run("Bob /restart in 3s").contains("[Bob] [FortressCore] You don't have permission"));
        // A duration that cannot be parsed is refused before any countdown starts.
        assertTrue(run("console restart in abc").contains("Invalid duration."));
        // A three-second countdown with reason "patch"; waiting five seconds covers both warnings
        // and the kick at zero.
        run("console restart in 3s patch");
        String out = run("wait 5");
        assertTrue(out.contains("[Bob] (title) SERVER RESTARTING | in 1 seconds"), out);
        assertTrue(out.contains("[Bob] (action bar) Restart in 2 seconds (patch)"), out);
        assertTrue(out.contains("[Bob] (kicked) [FortressCore] Server is restarting."), out);
        // restart.restart_command "restart" reaches the plug-in's own /restart, which only shows its usage.
        assertTrue(out.contains("Executing restart command: restart") && out.contains("Usage: /restart <now|"), out);
        // The executed restart is recorded under the system name in the audit log.
        assertTrue(run("console fc auditlog system").contains("RESTART_EXECUTED"));
    }

    @Test
    void restartCancelAndScheduledTimes() throws Exception {
        run("console restart in 30s");
        assertTrue(run("console restart cancel").contains("Scheduled restart has been cancelled."));
        assertTrue(run("console restart status").contains("Countdown active: No"));
        // Hour 25 fails the time check.
        assertTrue(run("console restart settime 25:00").contains("Invalid time format."));
        assertTrue(run("console restart removetime 04:30").contains("That time is not in the schedule."));
        // The current minute is scheduled so the scheduler matches it during the following wait.
        String slot = thisMinute();
        player("Bob");
        run("console restart settime " + slot);
        // The time is saved as a quoted string in config.yml.
        assertTrue(yaml("config.yml").contains("'" + slot + "'"));
        String out = run("wait 5");
        // A scheduled restart starts a two-second countdown, unlike the three seconds given by
        // hand above.
        assertTrue(out.contains("Restart countdown started: 2s (scheduled)"), out);
        assertTrue(out.contains("[Bob] [FortressCore] Server will restart in 2 seconds."), out);
        assertTrue(out.contains("[Bob] (kicked) [FortressCore] Server is restarting."), out);
    }

    /** The current UTC minute (HH:mm), waiting for the next one when this one is nearly over. */
    private static String thisMinute() throws InterruptedException {
        LocalTime now = LocalTime.now(ZoneOffset.UTC);
        // Near the end of a minute it sleeps into the next one; at second 55 it sleeps 6 s to
        // reach second 1, leaving the whole minute for the scheduler to match.
        if (now.getSecond() > 50) Thread.sleep((61 - now.getSecond()) * 1000L);
        return LocalTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    @Test
    void postponedScheduledRestartIsCheckedAgainAfterTheInterval() throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // Postponing while players are online, with a one-second recheck, must be on disk before
        // the reload below reads it.
        config.set("restart.postpone_if_players_online", true);
        config.set("restart.postpone_check_interval_seconds", 1);
        config.save(dataFile("config.yml"));
        player("Bob");
        run("console fc reload", "console restart settime " + thisMinute());
        // Bob is online when the scheduled minute arrives, so he is told the restart is postponed.
        assertTrue(run("wait 2").contains("[Bob] [FortressCore] Restart postponed — players are online."));
        // Once Bob leaves, the next recheck within two seconds finds nobody online and starts the
        // countdown.
        String out = run("quit Bob", "wait 2");
        assertTrue(out.contains("Restart countdown started: 2s (scheduled)"), out);
    }

    /** A client can send commands faster than typed lines go (two ticks each), so the burst fires the event itself. */
    private int cancelledOf(String name, int commands) {
        int cancelled = 0;
        for (int i = 0; i < commands; i++) {
            // Each call is a fresh /ping event, and counting the cancelled ones gives how many the
            // limiter refused.
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(Bukkit.getPlayerExact(name), "/ping");
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) cancelled++;
        }
        return cancelled;
    }

    @Test
    void commandRateLimit() {
        player("Bob");
        player("Alice");
        // Alice becomes an owner before the bursts, and the pause separates the bursts from the
        // earlier command.
        run("console owner add Alice", "wait 1.2");
        // Of twelve commands sent at once, two are cancelled, so ten passed the limit in this
        // burst.
        assertEquals(2, cancelledOf("Bob", 12));
        // The warning shows up after a short wait, not while the burst is being sent.
        assertTrue(run("wait 0.1").contains("[Bob] [FortressCore] You are sending commands too fast!"));
        // The same burst from an owner is never cancelled.
        assertEquals(0, cancelledOf("Alice", 12));
        // After a second and a half, Bob's commands run again.
        assertTrue(run("wait 1.5", "Bob /ping").contains("[Bob] [FortressCore] Your ping"));
    }

    @Test
    void auditLogRotationDropsOnlyOldDatedEntries() throws Exception {
        // Thirty-one days before now in epoch seconds.
        long old = Instant.now().getEpochSecond() - 31L * 86400;
        run("join Bob");
        // The server is stopped so the audit file can be edited without the plug-in rewriting it,
        // then started again to load the edit.
        server.stop();
        YamlConfiguration audit = YamlConfiguration.loadConfiguration(dataFile("logs/audit-log.yml"));
        audit.set("events.old1.timestamp", old);
        audit.set("events.old1.event", "OLD");
        audit.set("events.old1.detail", "[Bob] old");
        // This entry has no timestamp at all.
        audit.set("events.undated.event", "UNDATED");
        audit.set("events.undated.detail", "[Bob] undated");
        audit.save(dataFile("logs/audit-log.yml"));
        start();
        Object logger = ((FortressCore) Bukkit.getPluginManager().getPlugin("FortressCore")).getAuditLogger();
        // The hourly rotation task's work, run now.
        Method rotate = logger.getClass().getDeclaredMethod("rotate");
        rotate.setAccessible(true);
        rotate.invoke(logger);
        String out = run("console fc auditlog Bob");
        // The entry with an old timestamp is gone, while the undated one and the fresh JOIN
        // remain, both in the listing and in the saved file.
        assertFalse(out.contains("OLD"), out);
        assertTrue(out.contains("UNDATED") && out.contains("JOIN [Bob]"), out);
        assertFalse(yaml("logs/audit-log.yml").contains("old1"));
    }
}
