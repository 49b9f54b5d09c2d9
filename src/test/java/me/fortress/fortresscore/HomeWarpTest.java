/*
 * Checks personal homes and shared warps: setting, listing, teleporting, deleting, and that both
 * survive restart(). Positions are set with scripted move lines and read back through show, whose
 * "at world x y z" text the assertions match.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class HomeWarpTest extends PluginTest {

    @Test
    void homesAreSetListedUsedDeletedAndKeptOverARestart() throws Exception {
        player("Alice");
        // The first /sethome has no name and is stored as "home", which is why /homes lists "home,
        // mine" and why a bare /home works after the restart.
        String out = run("Alice /sethome", "Alice move 10 70 20", "Alice /sethome mine", "Alice /homes",
                "Alice move 100 70 -50", "Alice /home mine", "show Alice", "Alice /home nothere");
        has(out, "[Alice] [FortressCore] Home mine set.");
        has(out, "Your homes: home, mine");
        has(out, "Teleported to home mine.");
        // The teleport reached the saved spot 10 70 20, not where Alice stood at 100 70 -50.
        has(out, "at world 10.0 70.0 20.0");
        has(out, "You have no home named nothere.");
        // The teleport left a /back point where the player stood.
        has(run("Alice /back", "show Alice"), "at world 100.0 70.0 -50.0");

        out = run("Alice /delhome mine", "Alice /homes", "Alice /home mine");
        has(out, "Home mine deleted.");
        has(out, "Your homes: home\n");
        has(out, "You have no home named mine.");

        restart();
        player("Bob");
        // After the restart Alice must join and log in again before her commands run.
        out = run("join Alice", "Alice /login secret1", "Alice move 1 64 1", "Alice /homes", "Alice /home",
                "show Alice", "Bob /homes", "Bob /home");
        has(out, "[Alice] [FortressCore] Your homes: home");
        // The unnamed home was set before any move, at the starting spot 0.5 64.0 0.5, so /home
        // brings her back from 1 64 1.
        has(out, "at world 0.5 64.0 0.5");
        // Homes are per player.
        has(out, "[Bob] [FortressCore] You have no homes set.");
        has(out, "[Bob] [FortressCore] You have no home named home.");
    }

    @Test
    void warpsNeedTheNodeToManageAndAreSharedAndKept() throws Exception {
        player("Alice");
        player("Bob");
        // Bob is refused for lacking the node; adding it to the MODERATOR role and giving Alice
        // that role lets her manage warps. The move's last two numbers are yaw and pitch, which
        // the warp keeps.
        String out = run("Bob /setwarp shop", "Bob /delwarp shop",
                "console role addperm MODERATOR fortresscore.warps.manage", "console role give Alice MODERATOR",
                "Alice move 30 65 40 90 10", "Alice /setwarp", "Alice /setwarp shop", "Bob /warps",
                "Bob /warp shop", "show Bob", "Bob /warp nowhere");
        has(out, "[Bob] [FortressCore] You don't have permission to do that.");
        has(out, "[Alice] [FortressCore] Usage: /setwarp <name>");
        has(out, "[Alice] [FortressCore] Warp shop set.");
        has(out, "[Bob] [FortressCore] Available warps: shop");
        has(out, "[Bob] [FortressCore] Teleported to warp shop.");
        has(out, "at world 30.0 65.0 40.0 yaw 90.0 pitch 10.0");
        has(out, "[Bob] [FortressCore] No warp named nowhere.");
        assertFalse(out.contains("Warp bad"), out);

        restart();
        out = run("join Bob", "Bob /login secret1", "Bob /warp shop", "join Alice", "Alice /login secret1",
                "Alice /delwarp shop", "Alice /delwarp shop", "console warps");
        has(out, "[Bob] [FortressCore] Teleported to warp shop.");
        has(out, "[Alice] [FortressCore] Warp shop deleted.");
        has(out, "[Alice] [FortressCore] No warp named shop.");
        has(out, "[console] [FortressCore] Available warps: \n");
        // The deletion also reaches the warps file, leaving it with no top-level keys.
        assertTrue(YamlConfiguration.loadConfiguration(dataFile("data/warps.yml")).getKeys(false).isEmpty());
    }
}
