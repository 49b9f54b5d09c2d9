/*
 * Exercises role management from the console and its effect on permissions. Config.yml is read
 * back from disk to check what the plug-in saved, and the server is restarted to check that it was
 * loaded again. Role names are given in mixed case, and roles gate /fly, /back, teleport, staff
 * chat and kick. Separate tests cover creating, deleting, defaults, and sections already stored
 * under lower-case keys.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class RolesTest extends PluginTest {

    /**
     * Loads a new copy from disk on each call, so every check sees the latest save.
     */
    private YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(dataFile("config.yml"));
    }

    @Test
    void moderatorKicksTeleportsAndStaffChatReachesOnlyStaff() {
        player("Mod", "10.0.0.1");
        player("Mod2", "10.0.0.2");
        player("Bob", "10.0.0.3");
        // Role names match in either case: MODERATOR and moderator give the same role.
        run("console role give Mod MODERATOR", "console role give Mod2 moderator");

        assertTrue(run("Mod /tp Bob").contains("[Mod] [FortressCore] Teleported to Bob."));
        String out = run("Mod /sc hello staff");
        // Staff chat reaches the other moderator and is not delivered to Bob at all.
        assertTrue(out.contains("[Mod2] [Staff] Mod: hello staff"), out);
        assertFalse(out.contains("[Bob]"), out);
        // A member lacks the staff chat node.
        assertTrue(run("Bob /sc hi").contains("[Bob] [FortressCore] You don't have permission"));

        // Without text, /staffchat turns the sender's own chat into staff chat.
        assertTrue(run("Mod /staffchat").contains("StaffChat enabled."));
        // With the toggle on, a plain chat line goes to staff only.
        out = run("Mod just us");
        assertTrue(out.contains("[Mod2] [Staff] Mod: just us"), out);
        assertFalse(out.contains("[Bob]"), out);
        // Logged out, the toggle no longer reaches staff chat.
        out = run("Mod /logout", "Mod still here");
        // The logged-out line is refused with the login reminder and never reaches Mod2.
        assertTrue(out.contains("[Mod] [FortressCore] You must log in or register"), out);
        assertFalse(out.contains("[Mod2] [Staff] Mod: still here"), out);
        // Logging back in restores the session for the kick that follows.
        run("Mod /login secret1");

        // The kick message is printed to Bob, and he is no longer found on the server afterwards.
        assertTrue(run("Mod /kick Bob").contains("[Bob] (kicked) You have been kicked from the server."));
        assertNull(server.getPlayerExact("Bob"));
    }

    @Test
    void createdRoleGrantsItsNodeAndSurvivesRestart() throws Exception {
        player("Bob", "10.0.0.3");
        // Members cannot manage roles.
        assertTrue(run("Bob /role list").contains("[Bob] [FortressCore] You don't have permission to manage roles."));
        // A non-numeric priority is refused; the reply gives the valid range of 1 to 99.
        assertTrue(run("console role create vip x &6[VIP] &e").contains("Priority must be a number 1-99."));
        // Giving a role that does not exist yet fails.
        assertTrue(run("console role give Bob vip").contains("Role vip does not exist."));
        // The new role's name is stored and shown upper-cased: vip becomes VIP.
        assertTrue(run("console role create vip 50 &6[VIP] &e").contains("Role VIP created."));
        // Names collide regardless of case, so VIP fails after vip.
        assertTrue(run("console role create VIP 50 &6[VIP] &e").contains("Failed to create role."));
        assertTrue(run("console role addperm vip fortresscore.fly").contains("Added fortresscore.fly to role VIP."));
        // Everything after the field name becomes the value, so the two words Very Important stay
        // together.
        assertTrue(run("console role edit vip display_name Very Important").contains("Updated display_name for role VIP."));
        // Adding the node does nothing for Bob until the role is given.
        assertTrue(run("Bob /fly").contains("[Bob] [FortressCore] You don't have permission"));
        assertTrue(run("console role give Bob vip").contains("Gave the role VIP to Bob."));
        assertTrue(run("Bob /fly").contains("[Bob] [FortressCore] Flight enabled."));

        YamlConfiguration config = config();
        // The role is saved only under its upper-case key.
        assertNull(config.get("roles.vip"));
        assertEquals("Very Important", config.getString("roles.VIP.display_name"));

        restart();
        // Bob rejoins from his earlier address and logs in rather than registering, so both the
        // account and his role must have been kept.
        run("join Bob 10.0.0.3", "Bob /login secret1");
        assertTrue(run("Bob /fly").contains("[Bob] [FortressCore] Flight enabled."));
        // Info shows the role name with its display name in parentheses.
        assertTrue(run("console role info Bob").contains("Role: VIP (Very Important)"));
    }

    @Test
    void deleteRemovesTheRoleFromConfigAndResetsItsPlayers() throws Exception {
        player("Bob", "10.0.0.3");
        run("console role create vip 50 &6[VIP] &e", "console role addperm vip fortresscore.fly",
            "console role give Bob vip", "console role setdefault vip");
        // MEMBER is protected from deletion.
        assertTrue(run("console role delete MEMBER").contains("This role is protected and cannot be deleted."));
        assertTrue(run("console role delete nope").contains("Role nope does not exist."));
        assertTrue(run("console role delete vip").contains("Role VIP deleted."));
        // The section is removed from the file, not just from memory.
        assertFalse(config().contains("roles.VIP"));
        // Bob loses the deleted role's node and falls back to MEMBER, even though the deleted role
        // had been the default.
        assertTrue(run("Bob /fly").contains("[Bob] [FortressCore] You don't have permission"));
        assertTrue(run("console role info Bob").contains("Role: MEMBER"));

        restart();
        // The deletion persists across a restart.
        assertTrue(run("console role give Bob vip").contains("Role vip does not exist."));
    }

    @Test
    void rolesUnderLowerCaseKeysAreChangedInTheirOwnSections() throws Exception {
        YamlConfiguration config = config();
        // Written straight to the file under lower-case keys, unlike the upper-case keys that role
        // create saves, and then loaded with fc reload.
        config.set("roles.vip.prefix", "&6[VIP]");
        config.set("roles.vip.priority", 50);
        config.set("roles.club.priority", 40);
        config.save(dataFile("config.yml"));
        // Every command targets a lower-case section, and the field name PREFIX is given in upper
        // case.
        run("console fc reload", "console role edit vip PREFIX &d[V]", "console role addperm vip fortresscore.fly",
            "console role setdefault vip", "console role delete club");
        restart();
        String out = run("console role list");
        // After the restart, vip shows the new prefix without its colour code, its priority, no
        // players and the default mark, so each edit landed in the vip section.
        assertTrue(out.contains("[V] | priority: 50 | players: 0 [default]"), out);
        // The absence of priority 40 shows that club was removed.
        assertFalse(out.contains("priority: 40"), out);
    }

    @Test
    void setDefaultGivesNewPlayersThatRoleAndTakeResetsOne() {
        player("Bob", "10.0.0.3");
        run("console role create vip 50 &6[VIP] &e");
        // An unknown name here gives "Role not found." rather than the "does not exist" reply.
        assertTrue(run("console role setdefault nope").contains("Role not found."));
        assertTrue(run("console role setdefault vip").contains("Default role set to VIP."));
        // The default flag moves: VIP gets it and MEMBER loses it.
        assertTrue(config().getBoolean("roles.VIP.default"));
        assertFalse(config().getBoolean("roles.MEMBER.default"));
        player("Carl", "10.0.0.4");
        // Only a player who joins after the change gets the new default; Bob keeps MEMBER.
        assertTrue(run("console role info Carl").contains("Role: VIP"));
        assertTrue(run("console role info Bob").contains("Role: MEMBER"));

        run("console role give Bob MODERATOR");
        // Take reports a reset to the default role; the test checks only that MODERATOR is gone.
        assertTrue(run("console role take Bob").contains("The role of Bob was reset to the default role."));
        assertFalse(run("console role info Bob").contains("Role: MODERATOR"));
    }

    @Test
    void staffRolesKeepBackToTheDeathPointButARoleWithoutTheNodeIsRefused() {
        player("Mod");
        player("Adm");
        player("Vip");
        run("console role give Mod MODERATOR", "console role give Adm ADMIN", "console role create vip 50 &6[VIP] &e",
            "console role give Vip vip");
        for (String name : new String[] {"Mod", "Adm", "Vip"}) {
            // Each player dies at (30, 64, 30), respawns and uses /back, and the show line tells
            // where they ended up.
            String out = run(name + " move 30 64 30", name + " die", name + " respawn", name + " /back", "show " + name);
            // Moderator and admin must be back at the death point; the created role, which has no
            // nodes, must not be.
            assertEquals(!name.equals("Vip"), out.contains(" at world 30.0 64.0 30.0"), out);
        }
    }
}
