/*
 * Keeps an optional allow-list of client addresses, saved as a small hand-written JSON file, and
 * kicks non-owners whose address matches neither an exact entry nor a range. A range can be a CIDR
 * block, a prefix ending in a star, or a plain address. Each mutator writes the file and an audit
 * entry at once. The constructor reads the file back with a line-based parser that expects the
 * layout that save produces.
 */
package me.fortress.fortresscore.manager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.entity.Player;

public class IpWhitelistManager {
    
    private final FortressCore plugin;
    private final Set<String> whitelistedIps = new HashSet<>();
    private final Set<String> whitelistedRanges = new HashSet<>();
    /**
     * Starts disabled; load turns it on only if the file contains the exact text "enabled": true
     * with one space.
     */
    private boolean enabled = false;
    
    private final File dataFile;
    
    public IpWhitelistManager(FortressCore plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "storage/ipwhitelist.json");
        load();
    }
    
    public boolean isEnabled() { return enabled; }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        save();
        plugin.getAuditLogger().log("IP_WHITELIST", "System", "IP whitelist " + (enabled ? "enabled" : "disabled"));
    }
    
    /**
     * With the list turned off every address passes; otherwise exact entries are checked before
     * any range.
     */
    public boolean isIpAllowed(String ip) {
        if (!enabled) return true;
        if (whitelistedIps.contains(ip)) return true;
        for (String range : whitelistedRanges) {
            if (ipMatchesRange(ip, range)) return true;
        }
        return false;
    }
    
    public void addIp(String ip, String addedBy) {
        whitelistedIps.add(ip);
        save();
        plugin.getAuditLogger().log("IP_WHITELIST_ADD", addedBy, "Added IP: " + ip);
    }
    
    public void removeIp(String ip, String removedBy) {
        whitelistedIps.remove(ip);
        // Removes the string from both sets, so the same call deletes either an exact address or a
        // range entry.
        whitelistedRanges.remove(ip);
        save();
        plugin.getAuditLogger().log("IP_WHITELIST_REMOVE", removedBy, "Removed IP: " + ip);
    }
    
    public void addRange(String range, String addedBy) {
        whitelistedRanges.add(range);
        save();
        plugin.getAuditLogger().log("IP_WHITELIST_ADD", addedBy, "Added range: " + range);
    }
    
    public Set<String> getWhitelistedIps() { return Collections.unmodifiableSet(whitelistedIps); }
    public Set<String> getWhitelistedRanges() { return Collections.unmodifiableSet(whitelistedRanges); }
    
    /**
     * Owners are exempt. The address comes from IPScannerManager.getPlayerIp, so a player with no
     * socket address is checked as "unknown" and is kicked unless some entry matches that text.
     */
    public void checkPlayer(Player player) {
        if (!enabled) return;
        if (plugin.getOwnerManager().isOwner(player.getUniqueId())) return;
        
        String ip = plugin.getIPScannerManager().getPlayerIp(player);
        if (!isIpAllowed(ip)) {
            player.kick(TextUtil.toComponent("&cYour IP address is not whitelisted.\n&7Contact an administrator."));
            plugin.getAuditLogger().log("IP_WHITELIST_DENY", player.getName(), "IP not whitelisted: " + ip);
        }
    }
    
    private boolean ipMatchesRange(String ip, String range) {
        if (range.contains("/")) {
            return ipInCidr(ip, range);
        } else if (range.endsWith("*")) {
            String prefix = range.substring(0, range.length() - 1);
            return ip.startsWith(prefix);
        }
        return ip.equals(range);
    }
    
    private boolean ipInCidr(String ip, String cidr) {
        try {
            String[] parts = cidr.split("/");
            String cidrIp = parts[0];
            int prefixLen = Integer.parseInt(parts[1]);
            
            String[] ipParts = ip.split("\\.");
            String[] cidrParts = cidrIp.split("\\.");
            
            int ipAddr = 0;
            for (int i = 0; i < 4; i++) {
                ipAddr = (ipAddr << 8) | Integer.parseInt(ipParts[i]);
            }
            
            // A shift by 32 is a no-op in Java, so /0 needs an explicit empty mask
            int mask = prefixLen == 0 ? 0 : -1 << (32 - prefixLen);
            int cidrAddr = 0;
            for (int i = 0; i < 4; i++) {
                cidrAddr = (cidrAddr << 8) | Integer.parseInt(cidrParts[i]);
            }
            
            return (ipAddr & mask) == (cidrAddr & mask);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Builds the JSON by string concatenation, one quoted entry per line and a line with ] closing
     * each array, which is the layout load depends on.
     */
    private void save() {
        try (FileWriter writer = new FileWriter(dataFile)) {
            writer.write("{\n");
            writer.write("  \"enabled\": " + enabled + ",\n");
            writer.write("  \"ips\": [");
            int i = 0;
            for (String ip : whitelistedIps) {
                if (i++ > 0) writer.write(",");
                writer.write("\n    \"" + ip + "\"");
            }
            writer.write("\n  ],\n");
            writer.write("  \"ranges\": [");
            i = 0;
            for (String range : whitelistedRanges) {
                if (i++ > 0) writer.write(",");
                writer.write("\n    \"" + range + "\"");
            }
            writer.write("\n  ]\n");
            writer.write("}\n");
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save IP whitelist: " + e.getMessage());
        }
    }
    
    private void load() {
        if (!dataFile.exists()) return;
        try (FileReader reader = new FileReader(dataFile)) {
            StringBuilder sb = new StringBuilder();
            int ch;
            while ((ch = reader.read()) != -1) sb.append((char) ch);
            String content = sb.toString();
            
            enabled = content.contains("\"enabled\": true");
            
            String[] lines = content.split("\n");
            boolean inIps = false, inRanges = false;
            for (String line : lines) {
                if (line.contains("\"ips\"")) { inIps = true; }
                if (line.contains("\"ranges\"")) { inIps = false; inRanges = true; }
                if (line.contains("]")) { inIps = false; inRanges = false; }
                if (inIps && line.contains("\"")) {
                    String ip = line.replaceAll(".*\"([^\"]+)\".*", "$1").trim();
                    // The header line itself yields the text ips, which is why that value is
                    // skipped.
                    if (!ip.isEmpty() && !ip.equals("ips")) whitelistedIps.add(ip);
                }
                if (inRanges && line.contains("\"")) {
                    String range = line.replaceAll(".*\"([^\"]+)\".*", "$1").trim();
                    if (!range.isEmpty() && !range.equals("ranges")) whitelistedRanges.add(range);
                }
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load IP whitelist: " + e.getMessage());
        }
    }
}
