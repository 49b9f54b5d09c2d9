// Stand-in for the game server's API (org.bukkit.command): the server console; what it is sent is printed as "[console] ...".
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import standin.server.StandInServer;

public class ConsoleCommandSender implements CommandSender {
    @Override public void sendMessage(String message) { StandInServer.get().print("console", message); }
    @Override public void sendMessage(Component message) { StandInServer.get().print("console", message); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean op) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
}
