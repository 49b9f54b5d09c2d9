/*
 * Drives the player commands through typed lines and checks both the printed replies and the state
 * that the show, entities and world calls report afterwards. Every test starts with Alice as owner
 * and Bob as a plain member. Most commands are tried with permission and without it, and also with
 * a missing argument, a bad value or an offline name. Each run result is searched only for
 * substrings, so the order of messages within one call is not checked.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Vanish, abilities, restore, punish, killall, game modes, time, weather, information, tab list, sidebar. */
class PlayerToolsTest extends PluginTest {

    @BeforeEach
    void players() {
        // Registers both players before every test; only Alice is made owner, which is why Bob's
        // attempts end in permission errors.
        ownerAndMembers("Bob");
    }

    @Test
    void vanishHidesFromMembersAndStaysHiddenOnRejoin() {
        // The show line comes after a one-second wait, so Bob's view is read after the vanish has
        // taken effect.
        has(run("Alice /vanish", "wait 1", "show Bob"), "You are now vanished", "hides Alice");
        // Three refusals in one call: a member without the node, the short form /v with an offline
        // name, and the console, which gets the usage line when no name is given.
        has(run("Bob /vanish", "Alice /v Nobody", "console vanish"),
                "[Bob] [FortressCore] You don't have permission", "Player Nobody is not online", "Usage: /vanish [player]");
        String back = run("quit Alice", "join Alice", "wait 1", "show Bob");
        // Neither a leave line nor Bob's copy of the join line may appear, so a vanished player's
        // rejoin is silent to members.
        assertFalse(back.contains("Alice has left") || back.contains("[Bob] Alice has joined"), back);
        has(back, "hides Alice");
        // Logging out and back in also keeps the vanish in force.
        has(run("Alice /logout", "Alice /login secret1", "wait 1", "show Bob"), "hides Alice");
        // A second /vanish toggles it off, and Bob's hidden list is empty again.
        has(run("Alice /vanish", "wait 1", "show Bob"), "You are no longer vanished", "hides nobody");
    }

    @Test
    void tabListLeavesVanishedOutAndSidebarFollowsTheWorld() {
        // World time 13500 ticks, counted from 06:00 at tick 0 at a thousand ticks an hour, reads
        // 19:30; the check below matches only "19:3", so the clock may move on during the wait.
        run("Alice /vanish", "Alice /time 13500", "wait 3");
        // With Alice vanished, only Bob counts in the tab list (1/20), and the sidebar shows his
        // own name and rank.
        has(run("show Bob"), "tab header \"Fortress - Core / Welcome, Bob\"", "Players: 1/20",
                "sidebar \"FortressCore\": Player: Bob | Rank: Member", "Time: 19:3");
        run("Alice /vanish", "wait 3");
        // Unvanishing puts Alice back in the count.
        has(run("show Bob"), "Players: 2/20");
    }

    @Test
    void flyGodAndSpeed() {
        // A command aimed at another player messages that player, while /walkspeed with the mode w
        // and reset answers Alice herself.
        has(run("Alice /fly Bob", "Alice /god Bob", "Alice /speed fly 5 Bob", "Alice /walkspeed w reset"),
                "[Bob] [FortressCore] Flight enabled.", "God mode enabled for Bob", "Set Bob's fly speed to 5.0",
                "[Alice] [FortressCore] Walk speed reset");
        // A speed of 5 shows up as a fly speed of 0.5, so the command value is divided by ten
        // before it reaches the player.
        has(run("show Bob"), "allowFlight=true", "invulnerable=true", "flySpeed=0.5");
        // A bare number is taken as a missing mode and prints the usage, and a non-number speed is
        // rejected. The console can still toggle Bob's flight off, which is why allowFlight ends
        // false.
        has(run("Alice /speed 5", "Alice /speed fly abc", "Bob /fly", "Alice /fly Nobody", "console fly Bob", "show Bob"),
                "Usage: /speed <walk|fly>", "Invalid speed value", "[Bob] [FortressCore] You don't have permission",
                "Player Nobody is not online", "Flight disabled for Bob", "allowFlight=false");
    }

    @Test
    void healFeedBurnAndExtinguish() {
        // 20 health minus 7 damage gives the 13.0 checked next, before the burn has cost anything
        // more.
        run("Bob damage 7", "Alice /burn Bob 5");
        assertTrue(run("show Bob").contains("health 13.0/20.0"));
        // /ext puts the fire out, leaving fireTicks at 0.
        has(run("Alice /heal Bob", "Alice /feed Bob", "Alice /ext Bob", "show Bob"),
                "[Bob] [FortressCore] You have been healed!", "Bob has been fed", "The flames have been extinguished",
                "health 20.0/20.0", "fireTicks=0");
        has(run("Alice /burn Bob abc", "Alice /heal Nobody", "Bob /heal"),
                "Invalid duration", "Player Nobody is not online", "[Bob] [FortressCore] You don't have permission");
    }

    @Test
    void smiteKillAndSuicide() {
        // Smite leaves a lightning bolt among the world's entities.
        has(run("Alice /smite Bob", "entities"), "Bob has been smitten", "LIGHTNING_BOLT");
        has(run("Alice /kill Bob", "show Bob"), "Bob has been killed", "dead");
        // Alice's own suicide drops her health to 0.0 of 20.0.
        has(run("Alice /suicide", "show Alice"), "You have committed suicide", "health 0.0/20.0");
        // /strike prints the /smite usage. Bob respawns before his refused /suicide.
        has(run("Alice /kill Nobody", "Alice /strike", "Bob respawn", "Bob /suicide"),
                "Player not found", "Usage: /smite <player>", "[Bob] [FortressCore] You don't have permission");
    }

    @Test
    void killAllByTypeSparesPlayers() {
        // Two zombies and one cow, so the zombie filter must hit exactly two.
        run("spawn ZOMBIE 5 64 5", "spawn ZOMBIE 6 64 5", "spawn COW 7 64 5");
        has(run("Alice /killall zombie", "entities"), "Killed 2 entities", "COW");
        // An unknown type kills nothing. The console with no type kills the one remaining cow but
        // none of the players, who still appear in the entities list.
        has(run("Alice /killall dragon", "Bob /killall", "console killall", "entities"), "Killed 0 entities",
                "[Bob] [FortressCore] You don't have permission", "Killed 1 entities", "Alice #", "Bob #");
        // Only the last entities listing is searched, because earlier listings in the output still
        // show the cow.
        assertFalse(server.output().substring(server.output().lastIndexOf("Entities:")).contains("COW"));
    }

    @Test
    void gameModes() {
        // /gm 1 maps to creative, and /gms and /gma are the survival and adventure shortcuts; the
        // target is told when it is someone other than the sender.
        has(run("Alice /gm 1", "Alice /gms Bob", "Alice /gma", "show Alice"),
                "Gamemode for Alice set to CREATIVE", "[Bob] [FortressCore] Gamemode set to SURVIVAL", "mode ADVENTURE");
        // The console may change another player's mode.
        has(run("console gmsp Bob", "show Bob"), "Gamemode for Bob set to SPECTATOR", "mode SPECTATOR");
        has(run("Alice /gm", "Alice /gm banana", "Alice /gmc Nobody", "Bob /gmc"), "Usage: /gm <0|1|2|3>",
                "Invalid gamemode", "Player Nobody is not online", "[Bob] [FortressCore] You don't have permission");
    }

    @Test
    void timeAndWeather() {
        // The world is read straight from Bukkit, so time and weather are checked on the server
        // state and not only in messages.
        World world = Bukkit.getWorld("world");
        has(run("Alice /night"), "Time set to 13000.");
        // The 100-tick window above 13000 allows for the time that passes after the command.
        assertTrue(world.getTime() >= 13000 && world.getTime() < 13100, "time " + world.getTime());
        run("Alice /weather thunder");
        // Thunder must set both the storm and the thunder flag.
        assertTrue(world.hasStorm() && world.isThundering());
        has(run("Alice /sun"), "Weather set to clear.");
        assertFalse(world.hasStorm());
        // The named time noon gives 6000.
        has(run("Alice /time noon", "Alice /weather", "Bob /day"), "Time set to 6000",
                "Usage: /weather <clear|rain|thunder>", "[Bob] [FortressCore] You don't have permission");
    }

    @Test
    void pingNearSeedMotdAndHelp() {
        // With Bob at (10, 64, 10), /near reports him 13m from Alice, so the 5m radius that
        // follows finds nobody.
        run("Bob tp 10 64 10");
        has(run("Alice /ping Bob", "Alice /ping Nobody", "Alice /near", "Alice /near 5", "Alice /seed", "Bob /motd"),
                "Bob's ping: 0ms", "Player not found", "Nearby players: Bob (13m)", "No players within 5m",
                "World seed: " + Bukkit.getWorld("world").getSeed(), "[Bob] Players online: 2");
        has(run("Bob /help"), "[Bob]   /register - Register", "Commands shown depend on your permissions.");
        // Bob lacks the seed node, so no seed line is printed at all.
        assertEquals(-1, run("Bob /seed").indexOf("World seed"));
    }
}
