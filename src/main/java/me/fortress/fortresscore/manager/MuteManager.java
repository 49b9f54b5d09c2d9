/*
 * Keeps mutes in memory by UUID, each with a reason, a muter and an expiry in epoch milliseconds
 * where 0 means permanent. They are persisted to storage/mutes.json. The constructor loads the
 * file once, and every mute, unmute or lazily found expiry rewrites the whole file from the map.
 * Expiry is enforced only in isMuted, which removes and saves an expired entry the first time it
 * is checked.
 */
package me.fortress.fortresscore.manager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.fortress.fortresscore.FortressCore;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class MuteManager {

    private final FortressCore plugin;
    private final Map<UUID, MuteEntry> muted = new HashMap<>();
    private final File dataFile;

    public MuteManager(FortressCore plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "storage/mutes.json");
        load();
    }

    public boolean isMuted(UUID uuid) {
        MuteEntry entry = muted.get(uuid);
        if (entry == null) return false;
        // Example: a 10-minute mute made at 1,000,000 ms expires at 1,600,000; a check at
        // 1,600,001 removes it, saves, and reports not muted.
        if (entry.expiry > 0 && System.currentTimeMillis() > entry.expiry) {
            muted.remove(uuid);
            save();
            return false;
        }
        return true;
    }

    public boolean isMuted(Player player) { return isMuted(player.getUniqueId()); }

    /**
     * Reads the entry directly without the expiry check, so it returns null only when there is no
     * entry at all.
     */
    public String getMuteReason(UUID uuid) {
        MuteEntry entry = muted.get(uuid);
        return entry != null ? entry.reason : null;
    }

    public String getMuteReason(Player player) { return getMuteReason(player.getUniqueId()); }

    public void mutePlayer(String playerName, UUID uuid, String reason, String muter, int durationMinutes) {
        // The long literal makes the product long, so large minute counts don't overflow int: 90
        // minutes gives 5,400,000 ms. Zero or negative durations give 0, a permanent mute, and an
        // existing entry for the UUID is replaced.
        long expiry = durationMinutes > 0 ? System.currentTimeMillis() + (durationMinutes * 60_000L) : 0;
        muted.put(uuid, new MuteEntry(reason, muter, expiry));
        // The lookup uses the exact online name, so an offline player is muted without a message.
        Player online = Bukkit.getPlayerExact(playerName);
        if (online != null) {
            online.sendMessage(toColor("&cYou have been muted.\n&7Reason: &e" + reason + "\n&7By: &e" + muter));
            if (expiry > 0) online.sendMessage(toColor("&7Duration: &e" + durationMinutes + " minutes"));
        }
        plugin.getAuditLogger().log("MUTE", playerName, "Muted by " + muter + " - Reason: " + reason);
        save();
    }

    public void mutePlayer(Player target, String reason, String muter, int durationMinutes) {
        mutePlayer(target.getName(), target.getUniqueId(), reason, muter, durationMinutes);
    }

    public void unmutePlayer(String playerName, UUID uuid, String unmuter) {
        // Removing a UUID that isn't muted still notifies, logs and saves.
        muted.remove(uuid);
        Player online = Bukkit.getPlayerExact(playerName);
        if (online != null) online.sendMessage(toColor("&aYou have been unmuted."));
        plugin.getAuditLogger().log("UNMUTE", playerName, "Unmuted by " + unmuter);
        save();
    }

    public void unmutePlayer(Player target, String unmuter) {
        unmutePlayer(target.getName(), target.getUniqueId(), unmuter);
    }

    public void muteIp(String ip, String reason, String muter) {
        // IP mutes are stored under a name-based UUID derived from the address, with no expiry
        muted.put(UUID.nameUUIDFromBytes(ip.getBytes()), new MuteEntry(reason, muter, 0));
        save();
    }

    private void save() {
        // Truncates and writes one line per entry, a UUID key with reason, muter and numeric
        // expiry. With no entries the file holds only the braces, which load reads back as empty.
        try (FileWriter writer = new FileWriter(dataFile)) {
            writer.write("{\n");
            boolean first = true;
            for (Map.Entry<UUID, MuteEntry> e : muted.entrySet()) {
                if (!first) writer.write(",\n");
                writer.write("  \"" + e.getKey() + "\": {\"reason\": \"" + e.getValue().reason + "\", \"muter\": \"" + e.getValue().muter + "\", \"expiry\": " + e.getValue().expiry + "}");
                first = false;
            }
            writer.write("\n}\n");
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save mutes: " + e.getMessage());
        }
    }

    /**
     * Reads the file whole, strips every brace and splits it into key-value fragments. A fragment
     * holding a quoted 36-character UUID starts a new record after storing the previous one, and
     * reason, muter and expiry fragments fill the current record. The last record is stored after
     * the loop, records without a reason are dropped and parse errors are ignored.
     */
    private void load() {
        if (!dataFile.exists()) return;
        try (FileReader reader = new FileReader(dataFile)) {
            StringBuilder sb = new StringBuilder();
            int ch;
            while ((ch = reader.read()) != -1) sb.append((char) ch);
            String content = sb.toString();
            if (content.equals("{}") || content.isEmpty()) return;
            // Split only at commas before a key, so a comma inside a reason stays in it.
            String[] entries = content.replace("{", "").replace("}", "").split(",(?=\\s*\")");
            // A saved line splits into three fragments: the UUID together with the reason pair,
            // then the muter, then the expiry. Muter and expiry take the value after the first
            // colon of their fragment.
            UUID currentUuid = null;
            String reason = null;
            String muter = null;
            long expiry = 0;
            for (String entry : entries) {
                if (entry.trim().matches(".*\"[0-9a-fA-F-]{36}\".*")) {
                    if (currentUuid != null && reason != null) muted.put(currentUuid, new MuteEntry(reason, muter, expiry));
                    String uuidStr = entry.split(":")[0].trim().replace("\"", "");
                    try { currentUuid = UUID.fromString(uuidStr); } catch (Exception ignored) {}
                    reason = null; muter = null; expiry = 0;
                }
                // Takes everything after the 9-character "reason": key, so a colon inside the
                // reason survives; all quotes are then removed.
                if (entry.contains("\"reason\"")) reason = entry.substring(entry.indexOf("\"reason\":") + 9).trim().replace("\"", "");
                if (entry.contains("\"muter\"")) muter = entry.split(":")[1].trim().replace("\"", "").replace("}", "");
                if (entry.contains("\"expiry\"")) {
                    try { expiry = Long.parseLong(entry.split(":")[1].trim().replace("}", "")); } catch (Exception ignored) {}
                }
            }
            if (currentUuid != null && reason != null) muted.put(currentUuid, new MuteEntry(reason, muter, expiry));
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load mutes: " + e.getMessage());
        }
    }

    private String toColor(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    /**
     * Immutable record; expiry is an absolute epoch-millisecond time, or 0 for no expiry.
     */
    static class MuteEntry {
        final String reason, muter;
        final long expiry;
        MuteEntry(String reason, String muter, long expiry) { this.reason = reason; this.muter = muter; this.expiry = expiry; }
    }
}
