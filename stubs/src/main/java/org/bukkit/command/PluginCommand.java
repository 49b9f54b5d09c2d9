// Stand-in for the game server's API (org.bukkit.command): a command declared in a plug-in's plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /**
     * Bukkit's constructor makes the owner the executor; here the executor stays null, so execute
     * returns false until setExecutor is called.
     */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owner.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin " + owner.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        boolean ok;
        try {
            ok = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin " + owner.getName(), t);
        }
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    /** The completer's suggestions; without one (or when it returns null), the names of online players. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = null;
        // Bukkit next asks the executor when it is a TabCompleter; this stub skips that.
        if (completer != null) out = completer.onTabComplete(sender, this, alias, args);
        if (out == null) {
            out = new ArrayList<>();
            String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
            for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(last)) out.add(p.getName());
        }
        return out;
    }
}
