/*
 * Exercises chat end to end: private messages with replies and social spy, clear chat and command
 * spy, the formatted chat line with roles, nicknames and placeholders, and the anti-spam mute.
 * Each test seats the owner Alice and members through ownerAndMembers, feeds scripted lines to
 * run, and searches the returned transcript with has or assertFalse. configure fixes the chat
 * format and the anti-spam limits, and every expected chat line below depends on those three
 * values.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class ChatTest extends PluginTest {

    @Override
    protected void configure(YamlConfiguration config) {
        // The format is what turns Bob's text into "[Member] Bob> one": {prefix} becomes the role
        // tag, {name} the nickname when one is set, and "&r> " leaves "> " before the message.
        config.set("chat.format", "{prefix} {name}&r> {chat_color}{message}");
        // One message a second with a two-second mute is what the spam test counts on: Bob's three
        // quick lines trip it, and a four-second wait outlasts it.
        config.set("antispam.messages_per_second", 1);
        config.set("antispam.mute_duration_seconds", 2);
    }

    @Test
    void privateMessagesRepliesAndSocialSpy() {
        ownerAndMembers("Bob", "Carol");
        // The first four lines each take an error path: no message text, an unknown target,
        // nothing to reply to yet, and a member lacking the socialspy node. Only Alice, the owner,
        // turns spy on.
        String out = run("Bob /msg Carol", "Bob /msg Nobody hi", "Carol /r hi", "Bob /socialspy", "Alice /socialspy",
                "Bob /msg Carol hello there", "Carol /r hi back", "console msg Bob hi");
        has(out, "[Bob] [FortressCore] Usage: /msg <player> <message>");
        has(out, "[Bob] [FortressCore] Player not found.");
        has(out, "[Carol] [FortressCore] You have no one to reply to.");
        has(out, "[Bob] [FortressCore] You don't have permission to do that.");
        has(out, "[Alice] [FortressCore] SocialSpy enabled.");
        // Every output line is prefixed with its recipient, so one contiguous block proves the
        // sender's copy, the recipient's copy and the spy's copy come out in that order.
        has(out, "[Bob] (To Carol) hello there\n[Carol] (From Bob) hello there\n[Alice] [Spy] Bob -> Carol: hello there");
        // Carol's /r goes to Bob because he messaged her last, and the spy sees replies as well.
        has(out, "[Bob] (From Carol) hi back\n[Alice] [Spy] Carol -> Bob: hi back");
        has(out, "[console] This command can only be run by a player.");

        // The aliases reach the same command; the spy is not told of their own messages, nor
        // of anyone's once spying is off.
        out = run("Bob /w Carol psst", "Alice /pm Bob x", "Alice /socialspy", "Bob /tell Carol later");
        has(out, "[Carol] (From Bob) psst\n[Alice] [Spy] Bob -> Carol: psst");
        assertFalse(out.contains("[Spy] Alice"), out);
        has(out, "[Alice] [FortressCore] SocialSpy disabled.");
        has(out, "[Carol] (From Bob) later");
        assertFalse(out.contains("Spy] Bob -> Carol: later"), out);
        // The reply target outlives the partner quitting, so /r still names Bob but reports him
        // offline instead of "no one to reply to".
        has(run("quit Bob", "Carol /r still there?"), "[Carol] [FortressCore] That player is no longer online.");
    }

    @Test
    void clearChatAndCommandSpyNeedTheirNodes() {
        ownerAndMembers("Bob", "Carol");
        String out = run("Bob /clearchat", "Bob /cspy", "Alice /cc");
        has(out, "[Bob] [FortressCore] You don't have permission to do that.");
        // Exactly two refusals, /clearchat and /cspy from Bob. With limit -1 the split keeps
        // trailing pieces, so the count is pieces minus one.
        assertEquals(2, out.split("You don't have permission", -1).length - 1, out);
        has(out, "[Carol] [FortressCore] Chat has been cleared by Alice.");
        // The clear is seen as blank lines sent to Carol; more than 100 pieces means at least 100
        // such lines.
        assertTrue(out.split("\\[Carol\\] \n", -1).length > 100, out);

        out = run("Alice /commandspy", "Bob /spawn", "Bob /login secret1", "Alice /spawn", "Alice /cmdspy", "Carol /spawn");
        has(out, "[Alice] [FortressCore] Command spy enabled.");
        // The /login entry ends right after the command name, and the "\n" pins that its argument
        // is not shown.
        has(out, "[Alice] [CS] Bob: /spawn", "[Alice] [CS] Bob: /login\n");
        assertFalse(out.contains("[CS] Alice"), out);
        has(out, "[Alice] [FortressCore] Command spy disabled.");
        assertFalse(out.contains("[CS] Carol"), out);
    }

    @Test
    void chatIsFormattedWithRoleNicknameAndPlaceholders() throws Exception {
        ownerAndMembers("Bob", "Carol");
        // The percent signs in Bob's text come through unchanged, so his typed %player_x% is not
        // filled in.
        String out = run("Bob 100% at %player_x%", "Alice hello", "console nick Carol Cara", "Carol again");
        has(out, "[Carol] [Member] Bob> 100% at %player_x%");
        has(out, "[Carol] [Owner] Alice> hello");
        has(out, "[Bob] [Member] Cara> again");

        // With PlaceholderAPI present, the format's placeholders are filled for the speaker, the message's are not.
        server.stop();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set("chat.format", "{name} %player_x%> {message}");
        config.save(dataFile("config.yml"));
        server = StandInServer.start(folder, null, true);
        out = run("join Bob", "Bob /login secret1", "Bob move 12 64 7", "Bob at %player_x%");
        // Bob moved to x = 12, so the format's %player_x% reads 12 while the copy inside his
        // message stays literal.
        has(out, "[Bob] Bob 12> at %player_x%");
    }

    @Test
    void spammersAreMutedForAWhileButOwnersAreNot() {
        ownerAndMembers("Bob", "Carol");
        String out = run("Bob one", "Bob two", "Bob three", "Alice a", "Alice b", "Alice c");
        has(out, "[Carol] [Member] Bob> one");
        has(out, "[Bob] You are sending messages too fast! You are muted for 2 seconds.");
        assertFalse(out.contains("Bob> two") || out.contains("Bob> three"), out);
        // Alice sends three lines just as fast, yet her last one is delivered, so the owner is not
        // muted.
        has(out, "[Carol] [Owner] Alice> c");

        // Four seconds outlasts the two-second mute, so Bob's next line is delivered.
        has(run("wait 4", "Bob four"), "[Carol] [Member] Bob> four");
    }
}
