package me.fortress.fortresscore;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;
import standin.web.WebStandIn;

/**
 * Starts the real plug-in on the stand-in server in a fresh server folder for each test, and acts
 * through typed lines as players and the console do.
 */
public abstract class PluginTest {

    @TempDir
    protected File folder;
    protected StandInServer server;
    /** The outside web services' stand-in (folder <server folder>/web), started by webUrl. */
    protected WebStandIn web;

    @BeforeEach
    void startServer() throws Exception {
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
        if (web != null) web.stop();
    }

    /** Settings written into config.yml before the first start; the update check stays off by default. */
    protected void configure(YamlConfiguration config) {
    }

    protected void start() throws Exception {
        File configFile = new File(folder, "plugins/FortressCore/config.yml");
        if (!configFile.exists()) {
            YamlConfiguration config = new YamlConfiguration();
            try (Reader reader = new InputStreamReader(
                    PluginTest.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) {
                config.load(reader);
            }
            config.set("updater.check_on_startup", false);
            configure(config);
            config.save(configFile);
        }
        server = StandInServer.start(folder, null);
    }

    protected void restart() throws Exception {
        server.stop();
        start();
    }

    /** Runs the lines in order and returns all that was printed. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.line(line)).append('\n');
        return out.toString();
    }

    /** A player joins and registers, so they have a session. */
    protected String player(String name) {
        return run("join " + name, name + " /register secret1 secret1");
    }

    /** Alice joins as an owner, then each of the others as a plain member. */
    protected void ownerAndMembers(String... members) {
        player("Alice");
        run("console owner add Alice");
        for (String member : members) player(member);
    }

    protected String player(String name, String ip) {
        return run("join " + name + " " + ip, name + " /register secret1 secret1");
    }

    protected static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), "missing <" + p + "> in:\n" + out);
    }

    /** The address of a path on the web stand-in, which starts with the first call. */
    protected String webUrl(String path) {
        if (web == null) web = WebStandIn.start(0, new File(folder, "web"));
        return "http://127.0.0.1:" + web.port() + path;
    }

    /** Points the AI at the web stand-in. */
    protected void aiStandIn(YamlConfiguration config) {
        config.set("ai.enabled", true);
        config.set("ai.api_key", "test-key");
        config.set("ai.api_url", webUrl("/v1beta/models/{model}:generateContent"));
    }

    /** The model's reply to prompts that hold the word (the reply file's name without .json). */
    protected void reply(String word, String json) throws IOException {
        Files.writeString(new File(folder, "web/ai/" + word + ".json").toPath(), json);
    }

    protected File dataFile(String path) {
        return new File(folder, "plugins/FortressCore/" + path);
    }
}
