// Stand-in for the game server's API (org.bukkit.entity): an online player of the stand-in server.
// Everything it is sent is printed as "[Name] text" by the stand-in server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import standin.server.StandInServer;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final InetSocketAddress address;
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private volatile boolean online = true;
    private volatile boolean dead;
    private volatile int food = 20;
    private volatile float saturation = 5f;
    private volatile boolean allowFlight, flying, sleepingIgnored;
    private volatile float flySpeed = 0.1f, walkSpeed = 0.2f;
    private volatile String displayName, listName;
    private volatile Component listHeader = Component.empty(), listFooter = Component.empty();
    private volatile Scoreboard scoreboard;
    private final long firstPlayed;
    private volatile long lastPlayed;
    private final boolean playedBefore;

    public Player(String name, UUID uuid, InetSocketAddress address, Location location, boolean playedBefore, long firstPlayed) {
        super(name, location);
        this.uuid = uuid;
        this.address = address;
        this.playedBefore = playedBefore;
        this.firstPlayed = firstPlayed;
        this.lastPlayed = System.currentTimeMillis();
        this.displayName = name;
        this.listName = name;
    }

    private static StandInServer server() { return StandInServer.get(); }

    // ---- identity ----
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    public InetSocketAddress getAddress() { return address; }
    /**
     * Always 0 here; Bukkit returns the player's measured latency in milliseconds.
     */
    public int getPing() { return 0; }
    @Override public boolean isOnline() { return online && server().getPlayer(uuid) == this; }
    /** Stand-in: the server marks the player offline when the connection ends. */
    public void setOnline(boolean online) { this.online = online; this.lastPlayed = System.currentTimeMillis(); }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public long getLastPlayed() { return lastPlayed; }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public boolean isOp() { return server().isOp(uuid); }
    @Override public void setOp(boolean op) { server().setOp(uuid, name, op); }
    @Override public boolean hasPermission(String node) { return server().hasPermission(this, node); }

    // ---- what the player is sent ----
    @Override public void sendMessage(String message) { server().print(name, message); }
    @Override public void sendMessage(Component message) { server().print(name, message); }
    @Override public void sendActionBar(Component message) { server().print(name, "(action bar) ", message); }

    @Override
    public void showTitle(Title title) {
        server().print(name, "(title) ", title.title().append(Component.text(" | ")).append(title.subtitle()));
    }

    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        listHeader = header;
        listFooter = footer;
    }

    public Component getPlayerListHeader() { return listHeader; }
    public Component getPlayerListFooter() { return listFooter; }

    /**
     * Location, volume and pitch are ignored and only the sound's name is printed; Bukkit plays
     * the sound at the location.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server().print(name, "(sound) " + sound.name());
    }

    public void kick(Component reason) { server().kick(this, reason); }

    public boolean performCommand(String command) { return server().dispatchCommand(this, command); }

    // ---- position and state ----
    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        return super.teleport(event.getTo());
    }

    /** Stand-in: moves without any event (used by the server for moves already allowed, respawn and join). */
    public void setLocationDirect(Location to) { super.teleport(to); }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + ", but was " + health);
        this.health = health;
        if (health <= 0 && !dead) server().killPlayer(this);
    }

    public boolean isDead() { return dead; }
    /** Stand-in: set by the server on death and respawn. */
    public void setDead(boolean dead) { this.dead = dead; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int food) { this.food = food; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allow) { allowFlight = allow; if (!allow) flying = false; }
    public boolean isFlying() { return flying; }

    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    public float getFlySpeed() { return flySpeed; }
    public void setFlySpeed(float speed) { checkSpeed(speed); flySpeed = speed; }
    public float getWalkSpeed() { return walkSpeed; }
    public void setWalkSpeed(float speed) { checkSpeed(speed); walkSpeed = speed; }

    private static void checkSpeed(float speed) {
        if (speed < -1f || speed > 1f) throw new IllegalArgumentException(speed + " is too high");
    }

    public boolean isSleepingIgnored() { return sleepingIgnored; }
    public void setSleepingIgnored(boolean ignored) { sleepingIgnored = ignored; }
    /**
     * Does nothing here; Bukkit resends the inventory contents to the client.
     */
    public void updateInventory() { }

    // ---- names, scoreboard, visibility ----
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name == null ? this.name : name; }
    public String getPlayerListName() { return listName; }
    public void setPlayerListName(String name) { listName = name == null ? this.name : name; }
    public Scoreboard getScoreboard() { return scoreboard != null ? scoreboard : Bukkit.getScoreboardManager().getMainScoreboard(); }
    public void setScoreboard(Scoreboard board) { scoreboard = board; }
    public void hidePlayer(Plugin plugin, Player other) { if (other != this) hidden.add(other.getUniqueId()); }
    /**
     * The plugin is ignored, so one call shows the player again; Bukkit keeps them hidden while
     * another plugin still hides them.
     */
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }
    public Set<UUID> getHiddenPlayers() { return Collections.unmodifiableSet(hidden); }

    @Override
    public String toString() { return "Player{" + name + "}"; }
}
