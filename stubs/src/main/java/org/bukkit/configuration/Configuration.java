// Stand-in for the game server's configuration API (org.bukkit.configuration), backed by SnakeYAML.
package org.bukkit.configuration;

/** A root section that may have a second configuration to fall back to for absent values. */
public abstract class Configuration extends ConfigurationSection {
    private Configuration defaults;

    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    public Configuration getDefaults() {
        return defaults;
    }
}
