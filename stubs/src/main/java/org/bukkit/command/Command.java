// Stand-in for the game server's API (org.bukkit.command): a named command with usage and permission.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private String usage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public Command setUsage(String u) { usage = u == null ? "/" + name : u; return this; }
    public String getPermission() { return permission; }
    public void setPermission(String p) { permission = p; }
    public Command setPermissionMessage(String m) { permissionMessage = m; return this; }

    /** True when the sender may run it; otherwise tells the sender so. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        // Here an empty permission message is still sent and the default is uncoloured; Bukkit
        // sends nothing for an empty message and colours the default red.
        target.sendMessage(permissionMessage != null ? permissionMessage.replace("<permission>", permission)
                : "I'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        return false;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + name + ")"; }
}
