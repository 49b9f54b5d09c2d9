/*
 * Handles optional two-factor checks for players, using six-digit codes shown to them in chat.
 * Turning it on takes two steps: enable2FA stores a pending code, and confirm2FA checks it, adds
 * the player to the enabled set and writes that set to disk. For enabled players,
 * generateLoginCode stores a fresh code and verifyCode checks it, banning and kicking after three
 * wrong tries. Setup and login share the pending-code and attempt maps, keyed by player id. Only
 * the enabled set is saved, to a small JSON file read once on construction.
 */
package me.fortress.fortresscore.manager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.fortress.fortresscore.FortressCore;
import me.fortress.fortresscore.util.TextUtil;

import org.bukkit.entity.Player;

public class TwoFactorAuthManager {
    private final FortressCore plugin;
    /**
     * Holds at most one code per player; a new setup or login code replaces any older one.
     */
    private final Map<UUID, String> pendingCodes = new HashMap<>();
    /**
     * Counts wrong answers since the last success or reset, and is shared by confirm2FA and
     * verifyCode.
     */
    private final Map<UUID, Integer> attemptCounts = new HashMap<>();
    /**
     * The only state kept across restarts, through save and load.
     */
    private final Set<UUID> enabledUsers = new HashSet<>();
    private final File dataFile;
    
    public TwoFactorAuthManager(FortressCore plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "storage/2fa.json");
        // Loading in the constructor fills the enabled set before any check can run.
        load();
    }
    
    public boolean isEnabled(Player player) {
        return enabledUsers.contains(player.getUniqueId());
    }
    
    /**
     * Does not check whether 2FA is already on; it only stores a code that confirm2FA must then
     * match.
     */
    public void enable2FA(Player player) {
        String code = generateCode();
        pendingCodes.put(player.getUniqueId(), code);
        
        player.sendMessage(TextUtil.toComponent("&6&l2FA Setup"));
        player.sendMessage(TextUtil.toComponent("&7Your verification code is: &e" + code));
        player.sendMessage(TextUtil.toComponent("&7Use &e/2fa confirm <code> &7to activate 2FA"));
        
        plugin.getAuditLogger().log("2FA_ENABLE", player.getName(), "2FA setup initiated");
    }
    
    public boolean confirm2FA(Player player, String code) {
        UUID uuid = player.getUniqueId();
        String expectedCode = pendingCodes.get(uuid);
        
        if (expectedCode == null) {
            player.sendMessage(TextUtil.toComponent("&cNo 2FA setup in progress. Use /2fa enable first."));
            return false;
        }
        
        // String equals is exact, so the code must be typed as all six digits, leading zeros
        // included.
        if (!expectedCode.equals(code)) {
            int attempts = attemptCounts.getOrDefault(uuid, 0) + 1;
            attemptCounts.put(uuid, attempts);
            
            player.sendMessage(TextUtil.toComponent("&cInvalid code. Attempt " + attempts + "/3"));
            
            // On the third miss the pending code is dropped too, so later confirms hit the
            // no-setup branch until enable2FA runs again; misses one and two only print the
            // counter, as in "Attempt 2/3".
            if (attempts >= 3) {
                pendingCodes.remove(uuid);
                attemptCounts.remove(uuid);
                player.sendMessage(TextUtil.toComponent("&cToo many attempts. Please restart /2fa enable"));
            }
            return false;
        }
        
        enabledUsers.add(uuid);
        pendingCodes.remove(uuid);
        attemptCounts.remove(uuid);
        
        player.sendMessage(TextUtil.toComponent("&a2FA has been enabled for your account!"));
        plugin.getAuditLogger().log("2FA_CONFIRMED", player.getName(), "2FA activated");
        
        // Saved after the in-memory change so the file lists the newly enabled player.
        save();
        return true;
    }
    
    /**
     * Clears only the enabled flag; pending codes and counters are left as they are.
     */
    public void disable2FA(Player player) {
        enabledUsers.remove(player.getUniqueId());
        player.sendMessage(TextUtil.toComponent("&72FA has been &cdisabled &7for your account."));
        plugin.getAuditLogger().log("2FA_DISABLE", player.getName(), "2FA disabled");
        save();
    }
    
    public boolean verifyCode(Player player, String inputCode) {
        UUID uuid = player.getUniqueId();
        
        // Players without 2FA pass straight through, so callers can run this check for everyone.
        if (!enabledUsers.contains(uuid)) {
            return true;
        }
        
        String expectedCode = pendingCodes.get(uuid);
        
        // Without a prior generateLoginCode there is nothing to compare against, and the check
        // fails.
        if (expectedCode == null) {
            player.sendMessage(TextUtil.toComponent("&cNo 2FA verification pending. Contact an admin."));
            return false;
        }
        
        if (!expectedCode.equals(inputCode)) {
            int attempts = attemptCounts.getOrDefault(uuid, 0) + 1;
            attemptCounts.put(uuid, attempts);
            
            player.sendMessage(TextUtil.toComponent("&cInvalid 2FA code. Attempt " + attempts + "/3"));
            
            // The third wrong login code bans and kicks the player and clears the counter.
            if (attempts >= 3) {
                attemptCounts.remove(uuid);
                plugin.getBanManager().banPlayer(player.getName(), "Too many failed 2FA attempts", "System", 0L);
                player.kick(TextUtil.toComponent("&cToo many failed 2FA attempts."));
                plugin.getAuditLogger().log("2FA_FAILED", player.getName(), "Too many failed attempts, banned");
            }
            return false;
        }
        
        // Success clears both the code and the counter, so each login code works once.
        pendingCodes.remove(uuid);
        attemptCounts.remove(uuid);
        return true;
    }
    
    /**
     * Does nothing for players without 2FA; otherwise it replaces any pending code, even an
     * unfinished setup code.
     */
    public void generateLoginCode(Player player) {
        if (!enabledUsers.contains(player.getUniqueId())) {
            return;
        }
        
        String code = generateCode();
        pendingCodes.put(player.getUniqueId(), code);
        
        player.sendMessage(TextUtil.toComponent("&6&l2FA Verification Required"));
        player.sendMessage(TextUtil.toComponent("&7Your login code is: &e" + code));
        player.sendMessage(TextUtil.toComponent("&7Use &e/2fa verify <code> &7to complete login"));
    }
    
    public boolean hasPendingCode(Player player) {
        return pendingCodes.containsKey(player.getUniqueId());
    }
    
    /**
     * nextInt(1000000) gives 0 to 999999 and %06d pads it to six digits, so 4217 becomes "004217".
     */
    private String generateCode() {
        SecureRandom random = new SecureRandom();
        int code = random.nextInt(1000000);
        return String.format("%06d", code);
    }
    
    /**
     * Rewrites the whole file from the enabled set as a JSON object whose keys are player ids and
     * whose values are all true; an empty set writes braces with only a blank line between them.
     * Write errors are logged, not thrown.
     */
    private void save() {
        try (FileWriter writer = new FileWriter(dataFile)) {
            writer.write("{\n");
            boolean first = true;
            for (UUID uuid : enabledUsers) {
                // A comma goes before every entry but the first, so no trailing comma is written.
                if (!first) writer.write(",\n");
                writer.write("  \"" + uuid.toString() + "\": true");
                first = false;
            }
            writer.write("\n}\n");
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save 2FA data: " + e.getMessage());
        }
    }
    
    /**
     * A missing file leaves the set empty; load only adds ids and is called from the constructor.
     */
    private void load() {
        if (!dataFile.exists()) return;
        
        try (FileReader reader = new FileReader(dataFile)) {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                sb.append((char) c);
            }
            
            String content = sb.toString().trim();
            if (content.isEmpty() || content.equals("{}")) return;
            
            // Strips braces and quotes, then splits on commas and cuts each piece at its colon, so
            // an entry written as "id": true becomes id: true and the text before the colon is
            // taken as the id. This reads only the flat layout that save writes.
            String[] parts = content.replace("{", "").replace("}", "").replace("\"", "").split(",");
            for (String part : parts) {
                if (part.contains(":")) {
                    String uuid = part.split(":")[0].trim();
                    try {
                        // A piece that is not a valid UUID is skipped on its own, and the load
                        // does not stop.
                        enabledUsers.add(UUID.fromString(uuid));
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load 2FA data: " + e.getMessage());
        }
    }
}
