/*
 * Tests two-factor sign-in: setting it up with a confirm code, holding a login until the code is
 * verified, banning after three wrong codes, and refusing 2FA commands to a player who has no
 * session. Codes are read from the printed output, and a wrong one is made by swapping in another
 * fixed six-digit value.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class TwoFactorTest extends PluginTest {

    private static String code(String out) {
        // Takes the first six digits after "code is: " and fails the test if no code was printed.
        Matcher m = Pattern.compile("code is: (\\d{6})").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    /** A six-digit code that is not the given one. */
    private static String other(String code) {
        // Always returns a six-digit string that differs from the given code: 111111 unless that
        // is the code itself.
        return code.equals("111111") ? "222222" : "111111";
    }

    /** Alice registers and turns 2FA on; a wrong setup code is refused first. */
    private void aliceWithTwoFactor() throws Exception {
        player("Alice");
        String setup = code(run("Alice /2fa enable"));
        String out = run("Alice /2fa confirm " + other(setup), "Alice /2fa confirm " + setup, "Alice /2fa status");
        // The wrong code is refused first and counted as attempt 1 of 3.
        assertTrue(out.contains("[Alice] Invalid code. Attempt 1/3"), out);
        assertTrue(out.contains("[Alice] 2FA has been enabled for your account!"), out);
        assertTrue(out.contains("2FA status: Enabled"), out);
        // The saved record in storage/2fa.json is keyed by the offline-mode UUID derived from the
        // name.
        assertTrue(Files.readString(dataFile("storage/2fa.json").toPath())
                .contains(StandInServer.offlineUuid("Alice").toString()));
    }

    @Test
    void withTwoFactorTheLoginWaitsForTheRightCode() throws Exception {
        aliceWithTwoFactor();
        String out = run("Alice /logout", "Alice /login secret1");
        String login = code(out);
        out = run("Alice move 5 64 5", "Alice hello", "Alice /2fa verify " + other(login), "Alice hello",
                "Alice /spawn");
        // Until the code is verified, a move is undone and the player is put back at 0.5 64.0 0.5.
        assertTrue(out.contains("Alice was moved to world 0.5 64.0 0.5 instead"), out);
        assertTrue(out.contains("[Alice] Invalid 2FA code. Attempt 1/3"), out);
        // Chat and commands are both held back while the code is pending.
        assertFalse(out.contains("Alice: hello") || out.contains("issued server command: /spawn"), out);
        out = run("Alice /2fa verify " + login, "wait 1", "Alice move 5 64 5", "Alice hello");
        assertTrue(out.contains("[Alice] [FortressCore] 2FA verification successful!"), out);
        assertFalse(out.contains("instead"), out);
        // Once verified, chat passes with the Member rank tag.
        assertTrue(out.contains("[console] [Member] Alice: hello"), out);
    }

    @Test
    void threeWrongLoginCodesBanThePlayer() throws Exception {
        aliceWithTwoFactor();
        String login = code(run("Alice /logout", "Alice /login secret1"));
        String out = run("Alice /2fa verify " + other(login), "Alice /2fa verify " + other(login),
                "Alice /2fa verify " + other(login), "join Alice");
        // The third wrong code kicks with a ban, and the rejoin is refused.
        assertTrue(out.contains("[Alice] (kicked) You have been banned!\n[Alice] Reason: Too many failed 2FA attempts"), out);
        assertTrue(out.contains("[Alice] You are banned from this server."), out);
        // After an unban, one wrong code counts as the first again.
        login = code(run("wait 11", "console unban Alice", "join Alice", "Alice /login secret1"));
        out = run("Alice /2fa verify " + other(login));
        // The failure count starts over after the unban.
        assertTrue(out.contains("[Alice] Invalid 2FA code. Attempt 1/3"), out);
        assertFalse(out.contains("banned"), out);
    }

    @Test
    void twoFactorCommandsWithoutTwoFactorGiveNoSession() {
        // Bob joins but never registers, so he has no session.
        String out = run("join Bob", "Bob /2fa verify 123456", "Bob hello", "Bob /2fa disable", "Bob /2fa verify");
        assertFalse(out.contains("verification successful") || out.contains("Bob: hello"), out);
        assertTrue(out.contains("[Bob] [FortressCore] You must log in or register before you can do that."), out);
        assertTrue(out.contains("[Bob] [FortressCore] 2FA is not enabled."), out);
        // Verify without a code prints its usage.
        assertTrue(out.contains("[Bob] [FortressCore] Usage: /2fa verify <code>"), out);
    }
}
