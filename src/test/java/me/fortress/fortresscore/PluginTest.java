package me.fortress.fortresscore;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * Starts the real plug-in on the stand-in server in a fresh server folder for each test, and acts
 * through typed lines as players and the console do.
 */
public abstract class PluginTest {

    @TempDir
    protected File folder;
    protected StandInServer server;

    @BeforeEach
    void startServer() throws Exception {
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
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

    protected File dataFile(String path) {
        return new File(folder, "plugins/FortressCore/" + path);
    }
}
