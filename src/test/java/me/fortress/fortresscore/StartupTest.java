package me.fortress.fortresscore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartupTest extends PluginTest {

    @Test
    void enablesAndRegistersItsCommands() {
        assertTrue(server.output().contains("FortressCore v1.0.0 has been enabled!"), server.output());
        assertTrue(server.getPluginCommand("fc").getExecutor() instanceof CommandRouter);
        assertTrue(dataFile("config.yml").exists());
    }
}
