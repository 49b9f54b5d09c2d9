// Stand-in for the game server's API (org.bukkit.scoreboard): objective criteria.
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria("dummy");
    private final String name;

    private Criteria(String name) { this.name = name; }

    public String getName() { return name; }
}
