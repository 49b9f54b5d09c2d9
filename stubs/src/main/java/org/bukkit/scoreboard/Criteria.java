// Stand-in for the game server's API (org.bukkit.scoreboard): objective criteria.
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria();

    private Criteria() { }
}
