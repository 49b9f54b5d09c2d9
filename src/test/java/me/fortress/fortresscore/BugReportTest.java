/*
 * Tests bug reports end to end: a player submits, confirms or cancels, and the report is sent to a
 * webhook on the local web server. That server prints each body it receives to standard output,
 * which configure copies into a buffer. Tests then read the buffer for the text and masked
 * addresses that were sent. Sending happens off the command thread, so waitForOutput polls the
 * server transcript before any check. Report IDs are read back from bugreports.yml to show a
 * report was recorded even when sending fails.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BugReportTest extends PluginTest {

    /**
     * The real standard output, restored after each test.
     */
    private final PrintStream stdout = System.out;
    /** What the webhook stand-in printed (it prints the bodies it gets to standard output). */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Override
    protected void configure(YamlConfiguration config) {
        config.set("bugreport.webhook_url", webUrl("/webhook/test"));
        // Each byte goes to the real output and to the buffer, the latter under a lock because the
        // webhook's prints may come from another thread.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                synchronized (printed) { printed.write(b); }
            }
        }, true, StandardCharsets.UTF_8));
    }

    /**
     * Undoes the redirection so later tests print normally.
     */
    @AfterEach
    void stopWeb() {
        System.setOut(stdout);
    }

    private String webhookBodies() {
        synchronized (printed) { return printed.toString(StandardCharsets.UTF_8); }
    }

    private void waitForOutput(String text) throws InterruptedException {
        // Polls up to 100 times at 100 ms, so an asynchronous send has ten seconds to report.
        for (int i = 0; i < 100 && !server.output().contains(text); i++) Thread.sleep(100);
        assertTrue(server.output().contains(text), server.output());
    }

    private int lastReportId() {
        // Gives 0 when no report has been recorded.
        return YamlConfiguration.loadConfiguration(dataFile("storage/bugreports.yml")).getInt("bugreports.last_report_id", 0);
    }

    @Test
    void confirmedReportReachesTheWebhookMaskedIsRecordedAndOwnersSeeIt() throws Exception {
        run("join Bob 192.168.7.9", "Bob /register secret1 secret1");
        String out = run("Bob /bugreport Chests lose items after restart");
        assertTrue(out.contains("[Bob] [BugReport] You are about to submit:"), out);
        assertTrue(out.contains("Type /bugreport confirm or /bugreport cancel."), out);
        assertTrue(run("Bob /bugreport confirm").contains("[Bob] [BugReport] Report submitted! Thank you."));
        waitForOutput("[BugReport] Report #1 sent successfully.");

        String body = webhookBodies();
        assertTrue(body.contains("[webhook] ") && body.contains("Chests lose items after restart"), body);
        // The last two octets are masked, and the real address appears nowhere in the body.
        assertTrue(body.contains("\"value\":\"192.168.x.x\"") && !body.contains("192.168.7.9"), body);
        assertEquals(1, lastReportId());

        // Listing reports needs permission, which Alice gets as an owner.
        assertTrue(run("Bob /bugreport list").contains("[Bob] You do not have permission to do that."));
        player("Alice");
        run("console owner add Alice");
        out = run("Alice /bugreport list", "Alice /bugreport status");
        assertTrue(out.contains("[Alice] #1 | Bob | Chests lose items after restart |"), out);
        assertTrue(out.contains("Total reports this session: 1"), out);
        assertTrue(out.contains("Webhook status: OK"), out);
    }

    @Test
    void cancelDropsOnlyThatReportIpv6IsMaskedAndASecondReportWaitsForTheCooldown() throws Exception {
        player("Bob", "2001:db8::5");
        // Ten seconds on, the pending report can still be cancelled.
        run("Bob /bugreport Doors vanish when I log in", "wait 10");
        String out = run("Bob /bugreport cancel", "Bob /bugreport confirm");
        assertTrue(out.contains("[Bob] [BugReport] Report cancelled."), out);
        // Cancelling leaves nothing to confirm.
        assertTrue(out.contains("[Bob] No pending bug report to confirm."), out);

        run("Bob /bugreport Chests lose items after restart", "wait 21");
        // After 21 seconds the confirmation window has still not expired.
        assertFalse(server.output().contains("Confirmation window expired."));
        run("Bob /bugreport confirm");
        waitForOutput("Report #1 sent successfully.");
        // The IPv6 address keeps its first two groups and masks the other six.
        assertTrue(webhookBodies().contains("\"value\":\"2001:db8:x:x:x:x:x:x\""), webhookBodies());
        out = run("Bob /bugreport Furnaces eat my coal at night");
        java.util.regex.Matcher wait = java.util.regex.Pattern.compile("another report in (\\d+)s").matcher(out);
        // A second report is refused with more than 250 seconds of cooldown left.
        assertTrue(wait.find() && Integer.parseInt(wait.group(1)) > 250, out);
        assertFalse(out.contains("You are about to submit"), out);
        // The cancelled report was never sent.
        assertFalse(webhookBodies().contains("Doors vanish"));
    }

    @Test
    void playerIsToldWhenTheWebhookCannotBeReached() throws Exception {
        player("Carol");
        // The web server is stopped so the webhook send fails.
        web.stop();
        run("Carol /bugreport The furnace eats my coal", "Carol /bugreport confirm");
        waitForOutput("[Carol] [BugReport] Failed to send report (webhook error). Please contact server staff directly.");
        assertFalse(server.output().contains("sent successfully"));
        // The failed report still received ID 1.
        assertEquals(1, lastReportId());
    }
}
