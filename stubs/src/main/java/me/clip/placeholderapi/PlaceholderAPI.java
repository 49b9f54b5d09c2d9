// Stand-in for PlaceholderAPI (me.clip.placeholderapi): fills the placeholders it knows from the player's own data
// (%player_name%, %player_uuid%, %player_displayname%, %player_health%, %player_food_level%, %player_gamemode%,
// %player_world%, %player_x%, %player_y%, %player_z%, %player_ip%, %player_is_op%, %server_online%, %server_max_players%)
// and leaves any other placeholder as it is.
package me.clip.placeholderapi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private PlaceholderAPI() { }

    /**
     * Casts and delegates to the OfflinePlayer overload, so an online player gets the same
     * placeholders as one looked up offline.
     */
    public static String setPlaceholders(Player player, String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        // A null player returns the text unchanged here, so even %server_online% stays; the real
        // PlaceholderAPI accepts a null player and still fills the placeholders that need none.
        if (text == null || player == null) return text;
        Map<String, String> values = new LinkedHashMap<>();
        values.put("player_name", player.getName());
        values.put("player_uuid", player.getUniqueId().toString());
        values.put("player_is_op", String.valueOf(player.isOp()));
        values.put("server_online", String.valueOf(Bukkit.getOnlinePlayers().size()));
        values.put("server_max_players", String.valueOf(Bukkit.getMaxPlayers()));
        Player p = player.getPlayer();
        if (p != null) {
            values.put("player_displayname", p.getDisplayName());
            values.put("player_health", String.valueOf((int) Math.round(p.getHealth())));
            values.put("player_food_level", String.valueOf(p.getFoodLevel()));
            values.put("player_gamemode", p.getGameMode().name().toLowerCase());
            values.put("player_world", p.getWorld().getName());
            values.put("player_x", String.valueOf(p.getLocation().getBlockX()));
            values.put("player_y", String.valueOf(p.getLocation().getBlockY()));
            values.put("player_z", String.valueOf(p.getLocation().getBlockZ()));
            if (p.getAddress() != null) values.put("player_ip", p.getAddress().getAddress().getHostAddress());
        }
        String out = text;
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue() != null) out = out.replace("%" + e.getKey() + "%", e.getValue());
        }
        return out;
    }
}
