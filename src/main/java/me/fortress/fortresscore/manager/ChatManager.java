package me.fortress.fortresscore.manager;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.PlaceholderUtil;

import org.bukkit.entity.Player;

public class ChatManager {

    private final FortressCore plugin;

    public ChatManager(FortressCore plugin) {
        this.plugin = plugin;
    }

    /**
     * Placeholders are resolved on the formatted line, but not in the player's own message text:
     * its '%' signs are held back as '\0' until the format's placeholders are filled.
     */
    public String formatMessage(Player player, String message) {
        RoleManager rm = plugin.getRoleManager();
        String formatted;
        message = message.replace('%', '\0');
        if (rm != null) {
            formatted = rm.formatChat(player, message);
        } else {
            // This plain format is used only when no role manager is available.
            formatted = player.getName() + ": " + message;
        }
        return PlaceholderUtil.resolve(player, formatted).replace('\0', '%');
    }
}
