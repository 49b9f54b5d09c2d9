/*
 * Covers staff commands: kick and kickall, mute with duration and reason, freeze, the owner list,
 * the fcop operator command, and the appeal window of a ban. Each test joins players at fixed
 * addresses, runs scripted lines as a member, the console or an owner, and checks refusals, usage
 * lines and the effect on players. Two tests edit stored files between server.stop() and start()
 * or restart() to check what is read back.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ModerationTest extends PluginTest {

    @Test
    void kickNeedsTheNodeAndKickAllSparesOwners() {
        player("Alice", "10.0.0.1");
        player("Bob", "10.0.0.2");
        player("Carl", "10.0.0.3");
        assertTrue(run("Bob /kick Carl").contains("[Bob] [FortressCore] You don't have permission"));
        assertTrue(run("console kick").contains("Usage: /kick <player> [reason]"));
        assertTrue(run("console kick Zed").contains("[console] [FortressCore] Player not found."));
        String out = run("console kick Carl being rude");
        // The kick screen has three lines: the message, the reason and who kicked, here Console.
        assertTrue(out.contains("[Carl] (kicked) You have been kicked from the server.\n[Carl] Reason: being rude\n[Carl] By: Console"), out);
        assertTrue(out.contains("Carl has been kicked."), out);

        run("console owner add Alice");
        // Carl is already gone and Alice was just made an owner, so kickall removes Bob and leaves
        // her online.
        out = run("console kickall cleaning up");
        assertTrue(out.contains("[Bob] (kicked) You have been kicked from the server.\n[Bob] Reason: cleaning up"), out);
        assertNull(server.getPlayerExact("Bob"));
        assertNotNull(server.getPlayerExact("Alice"));
    }

    @Test
    void muteRefusesChatUntilUnmute() {
        player("Alice", "10.0.0.1");
        player("Bob", "10.0.0.2");
        assertTrue(run("Bob /mute Alice").contains("[Bob] [FortressCore] You don't have permission"));
        assertTrue(run("console mute").contains("Usage: /mute <player> [duration] [reason]"));
        // Mute looks names up among everyone who has joined, while kick above answers "Player not
        // found." for someone not online.
        assertTrue(run("console mute Zed").contains("Player Zed has never joined this server."));
        // The bare 10 is read as minutes, and the rest of the line is the reason.
        assertTrue(run("console mute Alice 10 spamming links").contains("[Alice] Duration: 10 minutes"));
        assertTrue(run("console mute Alice").contains("That player is already muted."));

        String out = run("Alice hello there");
        assertTrue(out.contains("[Alice] [FortressCore] You are muted: spamming links"), out);
        // No [Bob] line means the muted message reached nobody.
        assertFalse(out.contains("[Bob]"), out);

        assertTrue(run("console unmute Bob").contains("That player is not muted."));
        assertTrue(run("console unmute Alice").contains("Alice has been unmuted."));
        assertTrue(run("Alice hello again").contains("[Bob] [Member] Alice: hello again"));
    }

    @Test
    void mutesAreReadBackAfterRestartAndLapseWhenExpired() throws Exception {
        player("Alice", "10.0.0.1");
        player("Bob", "10.0.0.2");
        run("console mute Alice 10 spam", "console mute Bob rule 3: ads, spam");
        server.stop();
        // Alice's ten minutes have run out: her stored expiry (epoch milliseconds) is moved into the past.
        Path mutes = dataFile("storage/mutes.json").toPath();
        String text = Files.readString(mutes, StandardCharsets.UTF_8);
        // The pattern matches only expiries of two or more digits starting with 1–9. Alice's gets
        // 1000, a moment long past, while Bob's mute had no duration and still holds afterwards.
        Files.writeString(mutes, text.replaceAll("\"expiry\": [1-9][0-9]+", "\"expiry\": 1000"));
        start();

        player("Alice", "10.0.0.1");
        run("Alice /login secret1", "join Bob 10.0.0.2", "Bob /login secret1");
        // Bob's reason is read back whole, colon and comma included.
        assertTrue(run("Bob hi").contains("[Bob] [FortressCore] You are muted: rule 3: ads, spam"));
        assertTrue(run("Alice hello").contains("[Bob] [Member] Alice: hello"));
    }

    @Test
    void freezeHoldsThePlayerUntilFreezeAgain() {
        player("Alice", "10.0.0.1");
        assertTrue(run("console freeze").contains("Usage: /freeze <player>"));
        assertTrue(run("console freeze Zed").contains("Player not found."));
        String out = run("console freeze Alice");
        assertTrue(out.contains("[Alice] [FortressCore] You have been frozen by a staff member!"), out);
        // A frozen player's move is undone to where she stood, the spawn at 0.5 64.0 0.5.
        assertTrue(run("Alice move 5 64 5").contains("Alice was moved to world 0.5 64.0 0.5 instead"));

        // The same command unfreezes.
        assertTrue(run("console freeze Alice").contains("[Alice] [FortressCore] You have been unfrozen."));
        assertFalse(run("Alice move 5 64 5").contains("instead"));
    }

    @Test
    void ownersAreKeptAcrossRestartAndRemoved() throws Exception {
        player("Alice", "10.0.0.1");
        player("Bob", "10.0.0.2");
        assertTrue(run("Bob /owner list").contains("[Bob] [FortressCore] You don't have permission"));
        assertTrue(run("console owner list").contains("No owners defined."));
        assertTrue(run("console owner add Zed").contains("Player Zed has never joined this server."));
        assertTrue(run("console owner add Alice").contains("Alice is now an owner."));
        assertTrue(run("console owner add Alice").contains("Alice is already an owner."));
        // The owners file is rewritten to hold only Alice, and the restart below must find her
        // from it.
        Files.writeString(dataFile("storage/owners.yml").toPath(), "owners:\n- Alice\n");

        restart();
        run("join Alice 10.0.0.1", "Alice /login secret1");
        assertTrue(run("Alice /owner add Bob").contains("[Alice] [FortressCore] Bob is now an owner."));
        // Alice removes herself, after which she is refused /owner and only Bob remains.
        assertTrue(run("Alice /owner remove Alice").contains("Alice is no longer an owner."));
        assertTrue(run("Alice /owner list").contains("[Alice] [FortressCore] You don't have permission"));
        assertTrue(run("console owner list").contains("Owners: Bob"));
        restart();
        // The removal was saved, so it holds through another restart.
        assertFalse(run("console owner list").contains("Alice"));
    }

    @Test
    void fcopIsForOwnersAndSetsTheOpFlag() {
        player("Alice", "10.0.0.1");
        player("Bob", "10.0.0.2");
        // A non-owner is refused fcop even on himself.
        assertTrue(run("Bob /fcop add Bob").contains("[Bob] [FortressCore] Only owners can manage FortressCore operators."));
        assertTrue(run("console fcop add").contains("Usage: /fcop <add|remove> <player>"));
        assertTrue(run("console fcop add Zed").contains("Player Zed has never joined this server."));

        assertTrue(run("console fcop add Alice").contains("Alice is now a FortressCore operator."));
        // Adding an operator sets the op flag, and removing one clears it.
        assertTrue(server.getPlayerExact("Alice").isOp());
        assertTrue(run("console fcop add Alice").contains("Alice is already a FortressCore operator."));
        assertTrue(run("console fcop remove Alice").contains("Alice is no longer a FortressCore operator."));
        assertFalse(server.getPlayerExact("Alice").isOp());
        assertTrue(run("console fcop remove Alice").contains("Alice is not a FortressCore operator."));
    }

    @Test
    void aBannedPlayerInTheAppealWindowCanOnlyAppeal() {
        player("Alice");
        player("Lou");
        // Lou is banned while offline and then joins, which the appeal window allows. Chat, /msg
        // and /login each answer with the appeal prompt instead.
        run("quit Lou", "console ban Lou x", "join Lou");
        String out = run("Lou hello", "Lou /msg Alice hi", "Lou /login secret1");
        // One prompt for each of the three refused lines; with limit -1 the split gives
        // occurrences plus one pieces.
        assertEquals(3, out.split("\\[Lou\\] To appeal, type", -1).length - 1, out);
        assertFalse(out.contains("[Alice]") || out.contains("logged in successfully"), out);
        // /appeal is the command that gets through.
        assertTrue(run("Lou /appeal I am sorry").contains("Appeal submitted!"));
    }
}
