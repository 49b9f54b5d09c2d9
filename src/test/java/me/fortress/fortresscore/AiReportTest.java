/*
 * Covers the AI security report and ban appeals, using the AI replies each test scripts with
 * reply. The report test causes two failed logins and a temporary ban, then generates a report
 * twice. An unparsable answer saves nothing, while a valid one saves a file whose statistics still
 * include those failures. The appeal tests go through the commands a banned player and the console
 * use, then read the saved bans and appeals. They check ban lengths, an appeal's status and the
 * kick of a banned player who never appeals.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The AI security report (with its temp-ban count) and ban appeals. */
class AiReportTest extends PluginTest {

    @Override
    protected void configure(YamlConfiguration config) {
        aiStandIn(config);
        // Two wrong passwords are enough to kick and temporarily ban.
        config.set("login.max_attempts", 2);
    }

    @Test
    void reportCountsTempBanForFailedLoginsAndKeepsStatsOnUnparsableReply() throws Exception {
        player("Bob");
        run("Bob /logout", "Bob /login wrong1");
        // The second failure reaches the limit and kicks Bob.
        assertTrue(run("Bob /login wrong2").contains("[Bob] (kicked) "));
        // "concise" is a word of the report prompt only.
        reply("concise", "No verdict today.");
        run("console fc report generate", "wait 2");
        // An answer that is not JSON leaves no report file.
        assertEquals(0, dataFile("security-reports").list().length);
        reply("concise", "{\"summary\": \"Two failed logins.\", \"top_threats\": [\"guessing\"], \"threat_trend\": \"stable\"}");
        assertTrue(run("console fc report generate").contains("Generating AI security report..."));
        run("wait 2");
        File[] reports = dataFile("security-reports").listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().matches("report_.*\\.yml"));
        String report = Files.readString(reports[0].toPath());
        // The counts from before the failed report still hold: two failures and one temporary ban.
        assertTrue(report.contains("\"login_failures\":2,") && report.contains("\"temp_bans_issued\":1,"), report);
        String latest = run("console fc report latest");
        assertTrue(latest.contains("Summary: Two failed logins.") && latest.contains("- guessing"), latest);
    }

    @Test
    void bannedPlayerAppealsAndOwnerReviewsReducesAndAccepts() throws Exception {
        reply("regretful", "{\"recommendation\": \"reduce\", \"suggested_reduction_percent\": 50, "
                + "\"reasoning\": \"seems sincere\", \"sincerity_score\": 7}");
        player("Bob");
        // A 120-minute ban placed after Bob has left.
        run("quit Bob", "console ban Bob 120 griefing");
        // With appeals on, a banned join is told how to appeal rather than refused outright.
        assertTrue(run("join Bob").contains("To appeal, type: /appeal <your message>"));
        assertTrue(run("Bob /appeal").contains("Usage: /appeal <your appeal message>"));
        String out = run("Bob /appeal I am regretful", "wait 3");
        String id = AiModerationTest.appealId(out);
        // Submitting the appeal kicks Bob once it is recorded.
        assertTrue(out.contains("[Bob] (kicked) Appeal submitted!"), out);
        assertTrue(run("console fc appeal list").contains("#" + id + " | Bob"));

        String review = run("console fc appeal review " + id, "wait 2");
        assertTrue(review.contains("AI Recommendation: Reduce ban duration") && review.contains("Suggested reduction: 50%")
                && review.contains("Reasoning: seems sincere"), review);
        // Halving the 120 minutes sets the expiry about 60 minutes from now.
        assertTrue(run("console fc appeal reduce " + id + " 50").contains("reduced by 50%"));
        YamlConfiguration bans = YamlConfiguration.loadConfiguration(dataFile("storage/bans.yml"));
        String key = bans.getKeys(true).stream().filter(k -> k.endsWith(".expiry")).findFirst().orElseThrow();
        long left = bans.getLong(key) - System.currentTimeMillis() / 1000;
        // The remaining time falls between 55 and 60 minutes, allowing a few minutes of slack.
        assertTrue(left > 55 * 60 && left <= 60 * 60, "minutes left: " + left / 60);
        // A reduced appeal leaves the open list.
        assertFalse(run("console fc appeal list").contains(id));

        // Accepting afterwards still lifts the ban and stores the status "accepted".
        run("console fc appeal accept " + id);
        assertTrue(run("console banlist").contains("no active bans"));
        assertEquals("accepted", YamlConfiguration.loadConfiguration(dataFile("ai/appeals.yml"))
                .getString("appeals." + id + ".status"));
    }

    @Test
    void appealRefusedWhenNotBannedPermanentBanNotReducedSilentBannedPlayerKicked() throws Exception {
        player("Carl");
        assertTrue(run("Carl /appeal let me in").contains("You are not currently banned."));
        // Nothing about Carl is stored, whether or not the file exists.
        assertFalse(dataFile("ai/appeals.yml").length() > 0 && Files.readString(dataFile("ai/appeals.yml").toPath()).contains("Carl"));
        assertTrue(run("console fc appeal review nosuch").contains("Appeal ID not found: nosuch"));

        // No minutes are given, so both bans are permanent.
        run("join Dan", "join Eve", "quit Dan", "quit Eve", "console ban Dan cheating", "console ban Eve cheating", "join Dan");
        String id = AiModerationTest.appealId(run("Dan /appeal please"));
        assertTrue(run("console fc appeal reduce " + id + " 50").contains("Cannot reduce a permanent ban."));
        // Eve joins while banned and never appeals, so she is kicked within eleven seconds.
        assertTrue(run("join Eve", "wait 11").contains("[Eve] (kicked) You are banned!"));
    }
}
