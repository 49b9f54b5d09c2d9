// Stand-in for the game server's API (org.bukkit.plugin): plugin.yml could not be read.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
