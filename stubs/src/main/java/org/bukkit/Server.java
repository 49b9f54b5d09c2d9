// Stand-in for the game server's API (org.bukkit): the server (implemented by standin.server.StandInServer).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Declares only part of the server's operations: scheduler, players, worlds, commands, inventories
 * and messages. Bukkit's own Server interface declares many more methods than this one.
 */
public interface Server {
    String getVersion();
    Logger getLogger();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ScoreboardManager getScoreboardManager();
    ConsoleCommandSender getConsoleSender();
    PluginCommand getPluginCommand(String name);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    int getMaxPlayers();
    List<World> getWorlds();
    World getWorld(String name);
    File getWorldContainer();
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    boolean isPrimaryThread();
    int broadcastMessage(String message);
}
