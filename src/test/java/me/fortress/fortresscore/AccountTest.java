/*
 * End-to-end tests of the account features: each test feeds scripted lines (joins, quits, player
 * chat and commands, console commands, waits) to a test server through run, then checks the text
 * output and the YAML files in the data folder. Tests that need other settings stop the server,
 * edit config.yml on disk and start it again, so the plugin reads the new values on startup. The
 * checks cover registration, login, password changes and resets, IP bans after failed logins,
 * freezing before login, timeouts, session persistence and migration of old files and configs.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Instant;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class AccountTest extends PluginTest {

    /**
     * Edits config.yml while the server is stopped, then starts it so the plugin loads the new
     * value.
     */
    private void restartWith(String key, Object value) throws Exception {
        server.stop();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set(key, value);
        config.save(dataFile("config.yml"));
        start();
    }

    @Test
    void startScenarioAndSecondStartFindsAlicesAccount() throws Exception {
        // The /login comes before registering and gets the not-registered reply; /help, chat and
        // the console status run after registering.
        String out = run("join Alice 127.0.0.1", "Alice /login x", "Alice /register secret1 secret1",
                "Alice /help", "Alice hello", "console fc status");
        assertTrue(out.contains("[Alice] [FortressCore] You are not registered!"), out);
        assertTrue(out.contains("[Alice] [FortressCore] You have registered successfully!"), out);
        assertTrue(out.contains("[Alice] » Authentication") && out.contains("/login - Login to your account"), out);
        assertTrue(out.contains("[console] [Member] Alice: hello"), out);
        assertTrue(out.contains("[console] [FortressCore] FortressCore status:"), out);
        assertTrue(dataFile("config.yml").exists() && dataFile("playerdata/alice.yml").exists());

        // After the restart the account must come back from playerdata/alice.yml, and the chat
        // sent before /login must not reach the console.
        restart();
        out = run("join Alice 127.0.0.1", "Alice hello", "Alice /login secret1", "Alice hello");
        assertTrue(out.contains("[Alice] [FortressCore] Please log in: /login <password>"), out);
        assertTrue(out.contains("[Alice] [FortressCore] You have logged in successfully!"), out);
        // Splitting on the chat line gives one more piece than there are matches, so a result of 1
        // means only the second hello was broadcast.
        assertEquals(1, out.split("\\[console\\] \\[Member\\] Alice: hello", -1).length - 1, out);
    }

    @Test
    void registerChangeLogoutAndResetCheckTheirPasswords() {
        // In order: a too-short password, a mismatch, a valid register, a repeat register, a wrong
        // then a right current password for /changepassword, two logouts, then the old and the new
        // password.
        String out = run("join Bob", "Bob /register ab ab", "Bob /register abcd abce", "Bob /register abcd abcd",
                "Bob /register abcd abcd", "Bob /changepassword wrong efgh efgh",
                "Bob /changepassword abcd efgh efgh", "Bob /logout", "Bob /logout", "Bob /login abcd",
                "Bob /login efgh");
        assertTrue(out.contains("That password is too short!"), out);
        assertTrue(out.contains("The passwords do not match!"), out);
        assertTrue(out.contains("Your current password is incorrect."), out);
        assertTrue(out.contains("Your password has been changed."), out);
        assertTrue(out.contains("You have been logged out.") && out.contains("You are not logged in."), out);
        assertTrue(out.contains("Wrong password!") && out.contains("You have logged in successfully!"), out);
        assertFalse(out.contains("Missing message"), out);

        // Bob lacks permission to reset; the console then tries an unknown name and resets Bob,
        // after which efgh fails and newpw1 works.
        out = run("Bob /resetpassword Bob q", "console resetpassword Nobody xyz1", "console resetpassword Bob newpw1",
                "Bob /logout", "Bob /login efgh", "Bob /login newpw1");
        assertTrue(out.contains("[Bob] [FortressCore] You don't have permission to do that."), out);
        assertTrue(out.contains("[console] [FortressCore] That player is not registered."), out);
        assertTrue(out.contains("[Bob] [FortressCore] Your password has been reset by an administrator."), out);
        assertTrue(out.indexOf("Wrong password!") < out.indexOf("You have logged in successfully!"), out);
    }

    @Test
    void tooManyFailedLoginsBanTheIpForAWhile() throws Exception {
        player("Bob");
        // Five wrong passwords in a row ban the IP; rejoining from it is kicked with an expiry,
        // while Carl from another address still gets the register prompt.
        String out = run("quit Bob", "join Bob 127.0.0.1", "Bob /login a", "Bob /login b", "Bob /login c",
                "Bob /login d", "Bob /login e", "join Bob 127.0.0.1", "join Carl 127.0.0.3",
                "console fc auditlog Bob");
        assertTrue(out.contains("[Bob] (kicked) Your IP has been banned!"), out);
        assertTrue(out.contains("[Bob] (kicked) Your IP is banned!") && out.contains("[Bob] Expires: "), out);
        assertTrue(out.contains("[Carl] [FortressCore] Please register"), out);
        assertTrue(out.contains("LOGIN_FAILED [Bob] IP: 127.0.0.1"), out);
        YamlConfiguration bans = YamlConfiguration.loadConfiguration(dataFile("storage/ip-bans.yml"));
        // Takes the first ban id, as only one ban is expected.
        String id = bans.getConfigurationSection("bans").getKeys(false).iterator().next();
        assertEquals("127.0.0.1", bans.getString("bans." + id + ".target"));
        // The ban lasts 30 minutes: expiry minus timestamp must be 1800 seconds.
        assertEquals(30 * 60, bans.getLong("bans." + id + ".expiry") - bans.getLong("bans." + id + ".timestamp"));
    }

    @Test
    void aPlayerWithoutSessionIsFrozenUntilLogin() {
        // Before registering every action must be cancelled, and the move is reset to the spawn
        // point 0.5 64 0.5.
        String out = run("join Bob", "give Bob BREAD 2", "Bob move 5 64 5", "Bob break 0 63 0",
                "Bob place 1 64 1 STONE", "Bob consume", "Bob drop", "Bob interact", "Bob damage 5", "Bob swap",
                "Bob /spawn");
        assertTrue(out.contains("Bob was moved to world 0.5 64.0 0.5 instead"), out);
        for (String action : new String[] {"break of STONE", "place of STONE", "consume of BREAD", "drop of BREAD",
                "interact of Bob", "damage to Bob", "swap of hands"}) {
            // Either log wording counts as a cancellation.
            assertTrue(out.contains("[server] " + action + " by Bob cancelled") || out.contains(action + " cancelled"),
                    action + "\n" + out);
        }
        // a command before /login: cancelled, and the notice comes as the player's own message
        assertTrue(out.contains("[Bob] (From Bob) You must log in or register before you can do that."), out);
        assertFalse(out.contains("Bob issued server command: /spawn"), out);

        // After registering nothing is cancelled: the move sticks and 5 damage leaves 15.0 of 20.0
        // health.
        out = run("Bob /register abcd abcd", "wait 1", "Bob move 5 64 5", "Bob damage 5", "show Bob");
        assertFalse(out.contains("cancelled") || out.contains("instead"), out);
        assertTrue(out.contains("at world 5.0 64.0 5.0") && out.contains("mode SURVIVAL, health 15.0/20.0"), out);
    }

    @Test
    void theLoginTimeoutKicksOnlyPlayersWhoDidNotLogIn() throws Exception {
        // With a 3 second timeout and a 6 second wait, Bob, who never logs in, is kicked, while
        // Alice, set up beforehand, stays on.
        restartWith("login.login_timeout_seconds", 3);
        player("Alice");
        String out = run("join Bob", "wait 6");
        assertTrue(out.contains("[Bob] (kicked) You took too long to log in."), out);
        assertFalse(server.output().contains("[Alice] (kicked)"), server.output());
    }

    @Test
    void aSessionDurationOfZeroNeverExpires() throws Exception {
        // Zero means no expiry, so after 62 seconds Bob still moves without being reset or told
        // his session expired.
        restartWith("login.session_duration_minutes", 0);
        player("Bob");
        String out = run("wait 62", "Bob move 5 64 5");
        assertFalse(out.contains("Your session has expired") || out.contains("instead"), out);
    }

    @Test
    void sessionsSurviveARestartOnlyWhenKeptFreshAndFromTheSameIp() throws Exception {
        restartWith("login.persist_session_across_restarts", true);
        player("Bob");
        restart();
        String out = run("join Bob", "Bob hello", "quit Bob", "join Bob 127.0.0.9");
        assertTrue(out.contains("[Bob] [FortressCore] Welcome back! Your session was resumed"), out);
        assertTrue(out.contains("[console] [Member] Bob: hello"), out);
        assertTrue(out.contains("[Bob] [FortressCore] Please log in"), out);

        run("Bob /login secret1", "quit Bob");
        server.stop();
        YamlConfiguration sessions = YamlConfiguration.loadConfiguration(dataFile("data/sessions.yml"));
        String path = "sessions." + StandInServer.offlineUuid("Bob") + ".last";
        assertTrue(sessions.getLong(path) > 0, sessions.saveToString());
        // Moving the last activity ten minutes back makes the saved session too old to resume,
        // even from the IP Bob last used.
        sessions.set(path, Instant.now().getEpochSecond() - 10 * 60);
        sessions.save(dataFile("data/sessions.yml"));
        start();
        out = run("join Bob 127.0.0.9");
        assertTrue(out.contains("[Bob] [FortressCore] Please log in"), out);
    }

    @Test
    void startMovesOldFilesAndReplacesABrokenConfig() throws Exception {
        server.stop();
        String uuid = StandInServer.offlineUuid("Alice").toString();
        // Old files in the data folder root: 2fa.json must be moved away, sessions.yml stays
        // because its target already exists, and the unparseable config.yml replaces the earlier
        // .broken copy before a default config is written.
        Files.writeString(dataFile("2fa.json").toPath(), "{\n  \"" + uuid + "\": true\n}\n");
        Files.writeString(dataFile("sessions.yml").toPath(), "sessions: {}\n");
        Files.writeString(dataFile("config.yml").toPath(), "login:\n  max_attempts: [oops\n");
        Files.writeString(dataFile("config.yml.broken").toPath(), "an earlier broken config\n");
        start();
        assertFalse(dataFile("2fa.json").exists());
        assertTrue(dataFile("sessions.yml").exists(), "an existing target is not overwritten");
        assertEquals("login:\n  max_attempts: [oops\n", Files.readString(dataFile("config.yml.broken").toPath()));
        assertEquals(5, YamlConfiguration.loadConfiguration(dataFile("config.yml")).getInt("login.max_attempts", 0));
        // Alice's migrated two-factor flag makes her login ask for a code.
        String out = player("Alice") + run("Alice /login secret1");
        assertTrue(out.contains("Your login code is:"), out);
    }

    @Test
    void anOlderConfigKeepsItsValuesAndArchivesRemovedKeys() throws Exception {
        server.stop();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // An older internal version starts the upgrade: the set value 2 is kept, the removed
        // timeout key gets its default of 60, and the unknown key moves to
        // storage/config-legacy.yml.
        config.set("_plugin_internal_version", "0.9.0");
        config.set("login.max_attempts", 2);
        config.set("login.login_timeout_seconds", null);
        config.set("old_setting", 1);
        config.save(dataFile("config.yml"));
        start();
        config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertEquals("1.0.0", config.getString("_plugin_internal_version"));
        assertEquals(2, config.getInt("login.max_attempts", 0));
        assertEquals(60, config.getInt("login.login_timeout_seconds", 0));
        assertFalse(config.contains("old_setting"));
        assertEquals(1, YamlConfiguration.loadConfiguration(dataFile("storage/config-legacy.yml")).getInt("old_setting", 0));
    }
}
