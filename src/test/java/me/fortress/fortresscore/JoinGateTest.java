/*
 * Tests the checks made when a player joins: the VPN lookup, AI join analysis, counting accounts
 * per address across restarts, the username blacklist and impersonation block, and the join-flood
 * lockdown. configure points the lookup at webUrl and sets low thresholds so a few joins trip
 * them. Results that come later are awaited with poll rather than a fixed wait.
 */
package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The join gate, the IP log, alts and the VPN scan (against the web stand-in's proxy check), lockdown. */
class JoinGateTest extends PluginTest {

    @Override
    protected void configure(YamlConfiguration config) {
        // The thresholds of two accounts per address and three joins are what the alt and lockdown
        // tests count up to. The regex kicks any name starting with admin, in any case.
        config.set("security.vpn_api_key", "k1");
        config.set("security.vpn_api_url", webUrl("/proxycheck/{ip}?key={key}"));
        config.set("security.ip_username_threshold", 2);
        config.set("security.lockdown_threshold_joins", 3);
        config.set("username_blacklist_regex", List.of("(?i)admin.*"));
    }

    /** Runs the line until its output holds the text (async scans and AI calls), for up to ~10 s. */
    private String poll(String line, String text) {
        String out = run(line);
        // Forty retries of a quarter second give the ~10 s. The last output is returned even if
        // the text never showed up, so callers assert on it.
        for (int i = 0; i < 40 && !out.contains(text); i++) out = run("wait 0.25", line);
        return out;
    }

    @Test
    void vpnScanKicksListedAddressAndPassesOthers() throws Exception {
        Files.writeString(new File(folder, "web/proxy/vpn-ips.txt").toPath(), "10.1.2.3\n");
        String out = run("join Bob 10.1.2.3");
        // The kick may arrive after run returns, so the whole server output is checked afterwards.
        if (!out.contains("(kicked)")) poll("wait 0.1", "(kicked)");
        assertTrue(server.output().contains("[Bob] (kicked) VPN and proxy connections are not allowed"));
        run("join Carl 10.1.2.4");
        assertTrue(poll("console fc ipinfo Carl", "Proxy/VPN: clean").contains("Proxy/VPN: clean"));
        assertTrue(run("console fc auditlog bob").contains("VPN_SCAN [bob] IP: 10.1.2.3 | Status: detected (VPN)"));
    }

    @Test
    void joinAnalysisIsToldWhetherTheScanFoundAVpn() throws Exception {
        Files.writeString(new File(folder, "web/proxy/vpn-ips.txt").toPath(), "10.1.2.3\n");
        // Bob's scan finds a VPN and his analysis reads medium, while Carl's reads none from the
        // default answer.
        Files.writeString(new File(folder, "web/ai/true.json").toPath(),
                "{\"threat_level\":\"medium\",\"flags\":[\"vpn\"],\"recommended_action\":\"monitor\",\"reason\":\"VPN\"}");
        Files.writeString(new File(folder, "web/ai/default.json").toPath(),
                "{\"threat_level\":\"none\",\"flags\":[],\"recommended_action\":\"allow\",\"reason\":\"clean\"}");
        server.stop();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // With vpn_action set to log, Bob stays connected so his join is still analysed. The other
        // AI modules are switched off so only join analysis calls out.
        config.set("security.vpn_action", "log");
        aiStandIn(config);
        for (String module : List.of("chat_moderation", "command_abuse", "login_anomaly"))
            config.set("ai." + module + ".enabled", false);
        config.save(dataFile("config.yml"));
        start();
        run("join Bob 10.1.2.3", "join Carl 10.1.2.4");
        String out = poll("console fc auditlog", "AI_JOIN_ANALYSIS [Carl]");
        assertTrue(out.contains("AI_JOIN_ANALYSIS [Bob] threat=medium"), out);
        assertTrue(out.contains("AI_JOIN_ANALYSIS [Carl] threat=none"), out);
    }

    @Test
    void altsFromOneAddressAreStillCountedAfterARestart() throws Exception {
        player("Alice");
        run("console owner add Alice", "join Bob 10.0.0.5", "quit Bob");
        restart();
        run("join Alice", "Alice /login secret1");
        String out = run("join Carl 10.0.0.5");
        assertTrue(out.contains("[Alice] [FortressCore] [Security] IP 10.0.0.5 is used by 2 accounts"), out);
        run("console fc reload");
        // The reload keeps the count, and Dan makes it three.
        assertTrue(run("join Dan 10.0.0.5").contains("is used by 3 accounts"));
    }

    @Test
    void usernameRuleAndImpersonation() {
        assertTrue(run("join AdminBob").contains("(kicked) That username is not allowed"));
        run("join Bob 10.0.0.5");
        // A name matching an online player apart from case is kicked when it comes from another
        // address, but not from the same one.
        assertTrue(run("join bob 10.0.0.6").contains("[bob] (kicked) A player with this name is already online."));
        assertFalse(run("join BOB 10.0.0.5").contains("(kicked)"));
        assertTrue(run("console fc auditlog bob").contains("IMPERSONATION_BLOCK"));
    }

    @Test
    void joinFloodAndManualLockdown() {
        player("Alice");
        run("console owner add Alice", "join Bob 10.0.0.5", "join Carl 10.0.0.5");
        // Dan's join trips the automatic lockdown and is itself refused, and Alice as owner is
        // told.
        String out = run("join Dan 10.0.0.5");
        assertTrue(out.contains("[Alice] [FortressCore] Lockdown enabled!"), out);
        assertTrue(out.contains("[Dan] (kicked) The server is in lockdown."), out);
        assertTrue(run("console fc auditlog AUTO").contains("Auto-enabled lockdown"));
        // The automatic lockdown holds while the flood's joins are recent; a manual one stays.
        assertTrue(run("wait 2", "join Eve 10.0.0.9").contains("(kicked) The server is in lockdown."));
        // Switching lockdown off and on again makes it manual, and it still holds after the same
        // two-second wait.
        run("console fc lockdown off", "console fc lockdown on", "wait 2");
        assertTrue(run("join Eve 10.0.0.8").contains("(kicked) The server is in lockdown."));
        assertFalse(run("console fc lockdown off", "join Eve 10.0.0.8").contains("(kicked)"));
    }
}
