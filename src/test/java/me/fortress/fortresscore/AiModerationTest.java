/*
 * Checks the AI-driven modules using replies that each test scripts with reply, keyed by a word
 * the request contains, plus a "default" reply. A test sends chat, commands or joins, waits for
 * the answer to arrive, then checks what the verdict caused: mutes, warnings, kicks, watchlist
 * entries, audit lines and usage counters. configure sets the AI up for every test and adds a
 * small batch size and no anomaly cooldown. setConfig changes a setting on disk, and it only takes
 * effect after the reload or restart the test then calls.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** AI watchlist, chat moderation, command abuse, join analysis, login anomaly, usage. */
class AiModerationTest extends PluginTest {

    @Override
    protected void configure(YamlConfiguration config) {
        // Command batches of three make the burst tests reach an analysis after three commands,
        // and a zero cooldown lets each login be checked.
        aiStandIn(config);
        config.set("ai.command_abuse.batch_size", 3);
        config.set("ai.login_anomaly.cooldown_minutes", 0);
    }

    /**
     * Loads, changes and saves config.yml.
     */
    private void setConfig(String path, Object value) throws Exception {
        File file = dataFile("config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
    }

    /**
     * Pulls the appeal ID out of a transcript and fails with the transcript if none is found;
     * AiReportTest uses it too.
     */
    static String appealId(String out) {
        Matcher m = Pattern.compile("Appeal submitted! ID: (\\w+)\\.").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void chatVerdictMuteMutesAndAllowOrLowSeverityPasses() throws Exception {
        reply("default", "{\"action\": \"allow\", \"severity\": 1, \"category\": \"clean\"}");
        // A mute verdict with severity 3 does not mute, as the check two lines below shows.
        reply("mildword", "{\"action\": \"mute\", \"reason\": \"rude\", \"severity\": 3}");
        // The answer is wrapped in a fenced code block, and the verdict inside is still parsed and
        // applied.
        reply("insultword", "```json\n{\"action\": \"mute\", \"reason\": \"insult\", \"severity\": 8}\n```");
        player("Bob");
        run("Bob hello there", "wait 2", "Bob you mildword", "wait 2");
        assertFalse(run("Bob still talking").contains("You are muted"));
        run("Bob you insultword", "wait 2");
        assertTrue(run("Bob let me talk").contains("You are muted: [AI] insult"));
        // The stored mute is attributed to FortressAI.
        assertTrue(Files.readString(dataFile("storage/mutes.json").toPath()).contains("FortressAI"));
    }

    @Test
    void commandBurstReachesAbuseVerdictAboveConfidence() throws Exception {
        // Same pattern at confidence 0.5 and 0.9, so only the second clears the threshold.
        reply("probecmd", "{\"abuse_detected\": true, \"pattern\": \"probing\", \"action\": \"warn\", \"confidence\": 0.5}");
        reply("sneakycmd", "{\"abuse_detected\": true, \"pattern\": \"admin fishing\", \"action\": \"warn\", \"confidence\": 0.9}");
        // This reply would only fire if the password text reached the analysis.
        reply("apple12", "{\"abuse_detected\": true, \"pattern\": \"password\", \"action\": \"warn\", \"confidence\": 0.9}");
        run("join Bob", "Bob /register apple12 apple12"); // the first command of the batch of 3, sent without the password
        // These two complete the batch started by /register, and its verdict at 0.5 gives no
        // warning.
        String low = run("Bob /probecmd 1", "Bob /probecmd 2", "wait 2");
        assertFalse(low.contains("[AI Warning]"), low);
        // A new batch of three has two commands so far, so nothing is analysed yet.
        String out = run("Bob /sneakycmd 1", "Bob /sneakycmd 2");
        assertFalse(out.contains("[AI Warning]"), out);
        out = run("Bob /sneakycmd 3", "wait 2");
        assertTrue(out.contains("[Bob] [AI Warning] Suspicious command behavior detected: admin fishing"), out);
        // The low-confidence verdict is still written to the audit log, though no warning was
        // shown.
        assertTrue(run("console fc auditlog Bob").contains("AI_CMD_ABUSE [Bob] pattern=probing"));
    }

    @Test
    void joinThreatVerdictWatchlistsMediumAndKicksHigh() throws Exception {
        reply("Mallory", "{\"threat_level\": \"medium\", \"flags\": [\"new account\"], \"reason\": \"fresh account\"}");
        reply("Eve", "{\"threat_level\": \"high\", \"reason\": \"known griefer\"}");
        // Medium threat keeps Mallory on the server and on the watchlist, while high threat kicks
        // Eve.
        String out = run("join Mallory", "join Eve", "wait 4");
        assertTrue(out.contains("[Eve] (kicked) [AI Moderation] [AI Security] known griefer"), out);
        assertFalse(out.contains("[Mallory] (kicked)"), out);
        // The kicked player is not added to the watchlist.
        assertTrue(run("console fc watchlist list").contains("Mallory | ")
                && !run("console fc watchlist list").contains("Eve"));
    }

    @Test
    void watchlistAddListRemoveSurvivesRestartAndTellsOwnersOfJoin() throws Exception {
        assertTrue(run("console fc watchlist add").contains("Usage: /fc watchlist add <player>"));
        // Words after the name become the reason "spam bot"; Carl is added without a reason and
        // removed again.
        run("console fc watchlist add Bob spam bot", "console fc watchlist add Carl",
                "console fc watchlist remove Carl");
        restart();
        String list = run("console fc watchlist list");
        // After a restart only Bob remains, with his reason.
        assertTrue(list.contains("Watchlist (1):") && list.contains("Bob | ") && list.contains("| spam bot"), list);
        player("Olga");
        String out = run("console owner add Olga", "join Bob", "wait 1");
        // An online owner is told when a watchlisted player joins.
        assertTrue(out.contains("[Olga] [AI] Watchlisted player joined: Bob - spam bot"), out);
        run("console fc watchlist remove Bob");
        assertTrue(run("console fc watchlist list").contains("The watchlist is empty."));
    }

    @Test
    void loginFarFromUsualSpeedReachesAnomalyVerdict() throws Exception {
        // Bob's stored history: his logins usually take 100 s. The region lookup is skipped for
        // 127.x addresses ("local"), so only the speed path is tested.
        Files.writeString(dataFile("ai/ai-login-data.yml").toPath(),
                "players:\n  Bob:\n    regions: [local]\n    login_speeds: ['100', '100']\n");
        // The restart loads the hand-written history file.
        restart();
        reply("takeover", "{\"anomaly_detected\": true, \"risk\": \"high\", \"flags\": [\"fast login\"], \"action\": \"force_reauth\"}");
        player("Bob");
        // Logging in again right away is far faster than Bob's usual 100 s.
        String out = run("Bob /logout", "Bob /login secret1", "wait 2");
        assertTrue(out.contains("[Bob] [Security] Unusual login detected. Please re-authenticate."), out);
        assertTrue(run("console fc auditlog Bob").contains("AI_LOGIN_ANOMALY [Bob] risk=high action=force_reauth"));
        // force_reauth logs Bob out, so ordinary commands need a login again.
        assertTrue(run("Bob /spawn").contains("You must log in"));
    }

    @Test
    void aiStatusShowsUsageAndRateLimitRefusesCalls() throws Exception {
        // Two AI calls per minute, read at the restart below.
        setConfig("ai.rate_limit.max_per_minute", 2);
        restart();
        reply("toxicword", "{\"action\": \"mute\", \"reason\": \"insult\", \"severity\": 8}");
        player("Bob");
        // Bob's join analysis and "hello" use the two calls, so the toxic line is refused a call
        // and never muted.
        run("wait 3", "Bob hello", "wait 1", "Bob you toxicword", "wait 2");
        assertFalse(run("Bob still here").contains("You are muted"));
        String status = run("console fc ai");
        // Two of two calls were used, one for chat moderation and one for join analysis.
        assertTrue(status.contains("Calls this minute: 2/2") && status.contains("Queued: 0")
                && status.contains("Watchlisted: 0") && status.contains("- chat_moderation: 1")
                && status.contains("- join_analysis: 1"), status);
    }

    @Test
    void withAiDisabledModulesStayQuietAndReviewSaysUnavailable() throws Exception {
        // If any module consulted the AI, this default reply would mute, kick or summarise.
        reply("default", "{\"action\": \"mute\", \"severity\": 9, \"threat_level\": \"high\", \"summary\": \"x\"}");
        setConfig("ai.enabled", false);
        run("console fc reload");
        player("Bob");
        // Carl is banned after leaving so his next join lets him appeal.
        run("join Carl", "quit Carl", "console ban Carl griefing", "join Carl");
        String id = appealId(run("Carl /appeal sorry"));
        run("Bob you toxicword", "wait 3", "console fc report generate", "wait 2");
        assertFalse(run("Bob still here").contains("You are muted"));
        assertTrue(run("console fc ai").contains("Enabled: No"));
        String out = run("console fc appeal review " + id, "wait 1");
        assertTrue(out.contains("AI is unavailable. Review manually."), out);
        // Generating a report with AI off writes no file.
        assertTrue(dataFile("security-reports").list().length == 0);
    }
}
