// Stand-in for the game server's API (org.bukkit.scoreboard): a named objective with scores per entry.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public class Objective {
    private final Scoreboard board;
    private final String name;
    private final Criteria criteria;
    private Component displayName;
    private DisplaySlot slot;
    final Map<String, Integer> scores = new LinkedHashMap<>();

    Objective(Scoreboard board, String name, Criteria criteria, Component displayName) {
        this.board = board;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
    }

    public Component displayName() { return displayName; }
    public DisplaySlot getDisplaySlot() { return slot; }
    public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }
    public Score getScore(String entry) { return new Score(this, entry); }
    public Map<String, Integer> getScores() { return new LinkedHashMap<>(scores); }
    /**
     * Unregistering twice is ignored here; Bukkit throws IllegalStateException once an objective
     * is unregistered.
     */
    public void unregister() { board.objectives.remove(name); }
}
