// Stand-in for the game server's API (org.bukkit.scoreboard): where an objective is shown.
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR }
