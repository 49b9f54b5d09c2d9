// Stand-in for the game server's API (org.bukkit.scoreboard): objectives and teams.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

public class Scoreboard {
    final Map<String, Objective> objectives = new LinkedHashMap<>();
    final Map<String, Team> teams = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective o = new Objective(this, name, criteria, displayName);
        objectives.put(name, o);
        return o;
    }

    public Objective getObjective(String name) { return objectives.get(name); }

    public Objective getObjective(DisplaySlot slot) {
        // setDisplaySlot here leaves other objectives in the slot, so the first registered one
        // wins; the server keeps one objective per slot.
        for (Objective o : objectives.values()) if (o.getDisplaySlot() == slot) return o;
        return null;
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team t = new Team(this, name);
        teams.put(name, t);
        return t;
    }

    public Team getTeam(String name) { return teams.get(name); }
    public Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

    public Team getEntryTeam(String entry) {
        for (Team t : teams.values()) if (t.entries.contains(entry)) return t;
        return null;
    }
}
