/*
 * Exercises the ban commands from the console and from an unprivileged player, checking kick
 * messages, the ban list and whether a rejoin is refused. Name bans, address bans and timed bans
 * are each placed, checked at join and then lifted or left to expire. The timed ban is read back
 * from bans.yml and its expiry moved into the past before a restart. The last test checks that an
 * unban followed by a login gives normal play again.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class BanTest extends PluginTest {

    /** A banned name is refused at join at once, not held in the appeal window. */
    @Override
    protected void configure(YamlConfiguration config) {
        config.set("ai.appeals.enabled", false);
    }

    @Test
    void consoleBanKicksAndRefusesRejoinUntilUnban() {
        // Distinct addresses let the IP ban test hit only one player.
        player("Alice", "10.0.0.1");
        player("Bob", "10.0.0.2");
        assertTrue(run("Bob /ban Alice").contains("[Bob] [FortressCore] You don't have permission"));
        assertTrue(run("console ban").contains("Usage: /ban <player> [minutes] [reason]"));
        // A name with no record on the server cannot be banned.
        assertTrue(run("console ban Zed").contains("Player Zed has never joined this server."));

        // Every word after the name becomes the reason.
        String out = run("console ban Alice griefing spawn");
        assertTrue(out.contains("[Alice] (kicked) You have been banned!"), out);
        assertTrue(out.contains("[console] [FortressCore] Alice has been banned."), out);
        assertNull(server.getPlayerExact("Alice"));
        // The lower-case name still matches the existing ban.
        assertTrue(run("console ban alice").contains("That player is already banned."));

        out = run("join Alice 10.0.0.1");
        assertTrue(out.contains("[Alice] (kicked) You are banned!\n[Alice] Reason: griefing spawn\n[Alice] Expires: Never"), out);
        assertNull(server.getPlayerExact("Alice"));
        assertTrue(run("console banlist").contains("Alice - griefing spawn (by Console, expires: Never)"));

        assertTrue(run("console unban Alice").contains("Alice has been unbanned."));
        assertTrue(run("console unban Alice").contains("That player is not banned."));
        assertFalse(run("join Alice 10.0.0.1").contains("(kicked)"));
        assertNotNull(server.getPlayerExact("Alice"));
        assertTrue(run("console banlist").contains("There are no active bans."));
    }

    @Test
    void ipBanRefusesThatAddressOnlyUntilUnipban() {
        player("Alice", "10.0.0.1");
        player("Bob", "10.0.0.2");
        // Thirty minutes with reason "proxy abuse"; only the player on that address is kicked.
        String out = run("console ipban 10.0.0.1 30 proxy abuse");
        assertTrue(out.contains("[Alice] (kicked) Your IP has been banned!"), out);
        assertNotNull(server.getPlayerExact("Bob"));
        assertTrue(run("console ipban 10.0.0.1").contains("That IP is already banned."));

        out = run("join Carl 10.0.0.1");
        // A different name from the banned address is refused too.
        assertTrue(out.contains("[Carl] (kicked) Your IP is banned!\n[Carl] Reason: proxy abuse"), out);
        assertFalse(run("join Dan 10.0.0.3").contains("(kicked)"));

        assertTrue(run("console unipban 10.0.0.9").contains("That IP is not banned."));
        assertTrue(run("console unipban 10.0.0.1").contains("10.0.0.1 has been unbanned."));
        assertFalse(run("join Carl 10.0.0.1").contains("(kicked)"));
        assertNotNull(server.getPlayerExact("Carl"));
    }

    @Test
    void timedBanStoresItsExpiryAndLapsesOnceExpired() throws Exception {
        player("Alice", "10.0.0.1");
        player("Bob", "10.0.0.2");
        long now = System.currentTimeMillis() / 1000;
        // Alice gets five minutes and Bob a permanent ban.
        run("console ban Alice 5 spam", "console ban Bob");
        YamlConfiguration bans = YamlConfiguration.loadConfiguration(dataFile("storage/bans.yml"));
        String alice = null;
        // Ban keys are looked up by their target, since the key itself is not the name.
        for (String key : bans.getConfigurationSection("bans").getKeys(false)) {
            if (bans.getString("bans." + key + ".target").equals("Alice")) alice = key;
        }
        long expiry = bans.getLong("bans." + alice + ".expiry");
        // Five minutes is 300 s, and ten more seconds allow for time spent running.
        assertTrue(expiry >= now + 300 && expiry <= now + 310, "expiry " + expiry + " now " + now);

        // The five minutes have run out: the stored expiry is moved into the past.
        bans.set("bans." + alice + ".expiry", now - 60);
        bans.save(dataFile("storage/bans.yml"));
        restart();
        assertFalse(run("join Alice 10.0.0.1").contains("(kicked)"));
        // The permanent ban still holds after the restart.
        assertTrue(run("join Bob 10.0.0.2").contains("[Bob] (kicked) You are banned!"));
        String list = run("console banlist");
        // Only Bob's ban remains, shown with the default reason.
        assertTrue(list.contains("Active bans (1)") && list.contains("Bob - No reason specified"), list);
    }

    @Test
    void aBanEndsTheLoginSessionSoTheLoginAfterAnUnbanRestoresNormalPlay() {
        player("Lou");
        // After the unban the join asks for a login, so the ban ended the earlier session.
        assertTrue(run("console ban Lou x", "console unban Lou", "join Lou").contains("Please log in: /login"));
        String out = run("Lou /login secret1", "Lou move 5 64 5", "show Lou");
        // After logging in, Lou can move and is back in survival mode.
        assertTrue(out.contains("at world 5.0 64.0 5.0") && out.contains("mode SURVIVAL"), out);
        // The login also clears invulnerability.
        assertTrue(out.contains("invulnerable=false"), out);
    }
}
