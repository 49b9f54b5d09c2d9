// Stand-in for the game server's API (org.bukkit.scoreboard): a team of entries on a scoreboard.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Team {
    public enum Option { NAME_TAG_VISIBILITY }
    public enum OptionStatus { ALWAYS }

    private final Scoreboard board;
    private final String name;
    final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private boolean friendlyFire = true, seeInvisibles = true;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() { return name; }
    public Set<String> getEntries() { return new LinkedHashSet<>(entries); }

    public void addEntry(String entry) {
        for (Team t : board.teams.values()) t.entries.remove(entry);
        entries.add(entry);
    }

    public boolean removeEntry(String entry) { return entries.remove(entry); }
    public void setOption(Option option, OptionStatus status) { options.put(option, status); }
    public void setAllowFriendlyFire(boolean b) { friendlyFire = b; }
    public void setCanSeeFriendlyInvisibles(boolean b) { seeInvisibles = b; }
    /**
     * Unregistering twice is ignored here; Bukkit throws IllegalStateException once a team is
     * unregistered.
     */
    public void unregister() { board.teams.remove(name); }
}
