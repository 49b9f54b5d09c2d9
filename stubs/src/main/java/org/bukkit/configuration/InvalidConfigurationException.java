// Stand-in for the game server's configuration API (org.bukkit.configuration), backed by SnakeYAML.
package org.bukkit.configuration;

/** Thrown when a configuration's text is not valid YAML or its top level is not a map. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
