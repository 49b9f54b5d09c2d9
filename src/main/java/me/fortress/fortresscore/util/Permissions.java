/*
 * Holds the permission node strings as public constants, grouped by feature under comment
 * headings. Every value starts with the "fortresscore." prefix followed by a lowercase name. Only
 * the chat color node uses the optional sub-permission segment; all the others have just two
 * parts.
 */
package me.fortress.fortresscore.util;

/**
 * Centralized permission constants.
 *
 * Format: fortresscore.<command>[.subpermission]
 */
public final class Permissions {

    /**
     * Private, so the class is never instantiated; it only carries static constants.
     */
    private Permissions() {}

    // ── Groups ───────────────────────────────────────────────
    public static final String ADMIN = "fortresscore.admin";
    /**
     * Group nodes sit beside the per-command nodes, and nothing in this class ties a group to the
     * command nodes listed below it.
     */
    public static final String MOD = "fortresscore.mod";
    public static final String MEMBER = "fortresscore.member";

    // ── Moderation ───────────────────────────────────────────
    public static final String BAN = "fortresscore.ban";
    /**
     * These are compile-time constant strings, so Java copies each literal into the classes that
     * use it; changing a node value means recompiling every class that refers to it.
     */
    public static final String KICK = "fortresscore.kick";
    public static final String MUTE = "fortresscore.mute";
    public static final String FREEZE = "fortresscore.freeze";
    public static final String BURN = "fortresscore.burn";
    public static final String SMITE = "fortresscore.smite";
    public static final String KILL = "fortresscore.kill";

    // ── Teleportation ────────────────────────────────────────
    public static final String TELEPORT = "fortresscore.teleport";
    public static final String TPA = "fortresscore.tpa";
    public static final String SPAWN = "fortresscore.spawn";
    public static final String NEAR = "fortresscore.near";

    // ── Moderation ───────────────────────────────────────────
    public static final String VANISH = "fortresscore.vanish";
    /**
     * Vanish and invsee appear under a second Moderation heading, apart from the ban and kick
     * group above. The headings are only comments and have no effect.
     */
    public static final String INVSEE = "fortresscore.invsee";

    // ── Player ───────────────────────────────────────────────
    public static final String FLY = "fortresscore.fly";
    public static final String GOD = "fortresscore.god";
    public static final String HEAL = "fortresscore.heal";
    public static final String FEED = "fortresscore.feed";
    public static final String SPEED = "fortresscore.speed";
    /**
     * Speed and gamemode are single nodes, and no per-mode or per-value sub-nodes are defined
     * here.
     */
    public static final String GAMEMODE = "fortresscore.gamemode";

    // ── Chat ─────────────────────────────────────────────────
    public static final String STAFFCHAT = "fortresscore.staffchat";
    public static final String COMMANDSPY = "fortresscore.commandspy";
    public static final String SOCIALSPY = "fortresscore.socialspy";

    // ── Admin ────────────────────────────────────────────────
    public static final String AUDITLOG = "fortresscore.auditlog";
    public static final String EXT = "fortresscore.ext";

    // ── Warps / Homes ────────────────────────────────────────
    public static final String HOME = "fortresscore.home";
    public static final String SETHOME = "fortresscore.sethome";
    public static final String DELHOME = "fortresscore.delhome";
    public static final String WARP = "fortresscore.warp";
    public static final String SETWARP = "fortresscore.setwarp";
    public static final String DELWARP = "fortresscore.delwarp";

    // ── Misc ─────────────────────────────────────────────────
    public static final String MSG = "fortresscore.msg";
    public static final String REPAIR = "fortresscore.repair";
    public static final String SKULL = "fortresscore.skull";
    public static final String ENDERCHEST = "fortresscore.enderchest";
    public static final String TRASH = "fortresscore.trash";
    public static final String HAT = "fortresscore.hat";
    public static final String MORE = "fortresscore.more";
    public static final String CLEARINV = "fortresscore.clearinv";
    public static final String SUICIDE = "fortresscore.suicide";
    public static final String SEED = "fortresscore.seed";

    /**
     * Top and jump follow the Misc entries without a heading of their own.
     */
    public static final String TOP = "fortresscore.top";
    public static final String JUMP = "fortresscore.jump";

    // ── Chat ─────────────────────────────────────────────────
    public static final String CHAT_COLOR = "fortresscore.chat.color";

    // ── Updates ──────────────────────────────────────────────
    public static final String UPDATE = "fortresscore.update";
}
