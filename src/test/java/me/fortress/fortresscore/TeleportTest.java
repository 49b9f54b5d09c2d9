/*
 * Tests spawn, teleport requests, staff teleports, /jump and /back by moving players with typed
 * lines and reading their positions back from the show line. Positions are compared as "x y z"
 * text taken from that line by the at helper. The tests check that a request moves the right
 * player, is used once and can be denied. They also check that staff commands need their nodes,
 * and that the back point follows the last teleport or death until it is used or the player
 * leaves.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TeleportTest extends PluginTest {

    /** Where the player stands, as "x y z" from the show line. */
    private String at(String name) {
        // The show line reads like "at world 50.0 64.0 50.0 yaw 45.0"; skipping the 10 characters
        // of " at world " and cutting at " yaw" leaves "50.0 64.0 50.0".
        String out = run("show " + name);
        int i = out.indexOf(" at world ") + 10;
        return out.substring(i, out.indexOf(" yaw", i));
    }

    @Test
    void spawnIsSetByAnOwnerAndKeptOverARestart() throws Exception {
        ownerAndMembers("Bob", "Carol");
        // Before any spawn is set, /spawn reports it missing; Bob cannot set one; Alice sets it at
        // (50, 64, 50) facing yaw 45.
        String out = run("Alice /spawn", "Bob /setspawn", "Alice move 50 64 50 45 0", "Alice /setspawn", "Bob /spawn");
        has(out, "[Alice] [FortressCore] The spawn point has not been set.");
        has(out, "[Bob] [FortressCore] You don't have permission to do that.");
        has(out, "[Alice] [FortressCore] Spawn point set to your location.");
        has(out, "[Bob] [FortressCore] Teleported to spawn!");
        // The spawn keeps the yaw as well as the position.
        has(run("show Bob"), "at world 50.0 64.0 50.0 yaw 45.0");

        restart();
        // After the restart Carol logs in, moves away, and /spawn must bring her back to the saved
        // point.
        run("join Carol", "Carol /login secret1", "Carol move 9 64 9", "Carol /spawn");
        assertTrue(at("Carol").equals("50.0 64.0 50.0"), at("Carol"));
    }

    @Test
    void requestsMoveTheRightPlayerOnceAndCanBeDenied() {
        ownerAndMembers("Bob", "Carol");
        // Carol moves after the request and before accepting, so Bob must land where she stands
        // when she accepts (-30), not where she stood when asked.
        String out = run("Bob /tpa", "Bob /tpa Nobody", "Bob move 20 64 20", "Bob /tpa Carol",
                "Carol move -30 64 -30", "Carol /tpaccept", "Carol /tpaccept");
        has(out, "[Bob] [FortressCore] Usage: /tpa <player>");
        has(out, "[Bob] [FortressCore] Player not found.");
        has(out, "[Carol] [FortressCore] Bob has requested to teleport to you.");
        has(out, "[Bob] [FortressCore] Carol accepted your request. Teleporting...");
        // The second accept finds nothing, because each request is used once.
        has(out, "[Carol] [FortressCore] You have no pending teleport requests.");
        assertTrue(at("Bob").equals("-30.0 64.0 -30.0"), at("Bob"));

        out = run("Bob move 5 64 5", "Bob /tpa Carol", "Carol /tpdeny");
        has(out, "[Bob] [FortressCore] Carol denied your teleport request.");
        // A denied request leaves Bob where he was.
        assertTrue(at("Bob").equals("5.0 64.0 5.0"), at("Bob"));

        // /tphere outside creative is a request, and the target is the one who moves.
        out = run("Bob /tphere Carol", "Carol /tpaccept");
        has(out, "[Carol] [FortressCore] Bob has requested to teleport you to them.");
        // With /tphere it is Carol who arrives at Bob's spot.
        assertTrue(at("Carol").equals("5.0 64.0 5.0"), at("Carol"));

        // A request is used up even when its sender has left.
        out = run("Bob /tpa Carol", "quit Bob", "Carol /tpaccept", "Carol /tpaccept");
        // The trailing newline checks that the message ends there.
        has(out, "[Carol] [FortressCore] The requester is no longer online.\n");
        has(out, "[Carol] [FortressCore] You have no pending teleport requests.");
    }

    @Test
    void staffTeleportsNeedTheirNodes() {
        ownerAndMembers("Bob", "Carol");
        String out = run("Bob /tp Alice", "Bob /tpall", "Bob /jump", "Alice /tp Nobody",
                "Bob move 7 64 7", "Alice /tp Bob");
        has(out, "[Bob] [FortressCore] You don't have permission to do that.");
        // None of Bob's refused commands moved him.
        assertFalse(out.contains("[Bob] [FortressCore] Teleported"), out);
        has(out, "[Alice] [FortressCore] Player not found.");
        has(out, "[Alice] [FortressCore] Teleported to Bob.");
        assertTrue(at("Alice").equals("7.0 64.0 7.0"), at("Alice"));

        // The console names both the player to move and the destination.
        has(run("Carol move 3 64 3", "console tp Carol Bob"), "[console] [FortressCore] Teleported Carol to Bob.");
        assertTrue(at("Carol").equals("7.0 64.0 7.0"), at("Carol"));

        run("Alice move -8 64 -8", "Alice /tpall");
        // /tpall brings every other player to the owner's spot.
        assertTrue(at("Bob").equals("-8.0 64.0 -8.0") && at("Carol").equals("-8.0 64.0 -8.0"), at("Bob"));

        // In creative, /tphere pulls the target at once.
        has(run("Alice /gmc", "Alice move 12 64 12", "Alice /tphere Bob"), "[Alice] [FortressCore] Teleported Bob to you.");
        assertTrue(at("Bob").equals("12.0 64.0 12.0"), at("Bob"));

        // Looking straight down from (0, 64, 0) the first block hit is the ground under the feet.
        has(run("Alice move 0 64 0 0 90", "Alice /jump"), "[Alice] [FortressCore] Jumped to target block.");
        // The landing point is centred on the block, hence 0.5 on x and z.
        assertTrue(at("Alice").equals("0.5 64.0 0.5"), at("Alice"));
        // A pitch of -45 looks upward, where no block is hit.
        has(run("Alice move 0 64 0 0 -45", "Alice /jump"), "[Alice] [FortressCore] No block in sight.");
    }

    @Test
    void backReturnsToTheLastTeleportOrDeathOnceAndNotAfterARejoin() {
        ownerAndMembers("Bob", "Carol");
        // Bob has no back point at first; the accepted /tpa then records (20, 64, 20) with the
        // reason Teleport, and /back returns him there.
        String out = run("Bob /back", "Bob move 20 64 20", "Alice move 1 64 1", "Bob /tpa Alice",
                "Alice /tpaccept", "Bob /back");
        has(out, "[Bob] [FortressCore] No back location available!");
        has(out, "[Bob] [FortressCore] Reason: Teleport");
        assertTrue(at("Bob").equals("20.0 64.0 20.0"), at("Bob"));
        // /return straight after that /back hits a waiting time.
        has(run("Bob /return"), "[Bob] [FortressCore] You must wait");

        // The death point: a teleport within 5 s after the death does not replace it.
        out = run("Bob move 40 64 40", "Bob die", "Bob respawn", "Bob /tpa Alice", "Alice /tpaccept", "wait 6",
                "Bob /back");
        // The death message points the player at /back.
        has(out, "[Bob] [FortressCore] Use /back to return to where you died.");
        has(out, "[Bob] [FortressCore] Reason: Death");
        // The death point wins over the teleport made within 5 s of the death.
        assertTrue(at("Bob").equals("40.0 64.0 40.0"), at("Bob"));
        // After another wait, /back finds nothing, because the point was used.
        has(run("wait 6", "Bob /back"), "No back location available!");

        // Leaving clears the point.
        out = run("Bob /tpa Alice", "Alice /tpaccept", "wait 6", "quit Bob", "join Bob", "Bob /login secret1");
        // The leave line shows 2/20, since three players were online before Bob left.
        has(out, "[Alice] Bob has left the server. (2/20)");
        // The rejoin leaves Bob without a back point.
        has(run("Bob /back"), "[Bob] [FortressCore] No back location available!");
    }
}
