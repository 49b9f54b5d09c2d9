// Stand-in server engine: a player known by UUID (and name, from usercache.json), whose data lies in playerdata/.
package standin.server;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Answers OfflinePlayer queries for one UUID by asking the server for online and op status, and
 * its store for play times; equality compares UUIDs only.
 */
final class OfflinePlayerImpl implements OfflinePlayer {
    private final StandInServer server;
    private final UUID uuid;
    private final String name;

    OfflinePlayerImpl(StandInServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return server.getPlayer(uuid) != null; }
    @Override public boolean hasPlayedBefore() { return server.store().datFile(uuid).exists(); }
    @Override public long getFirstPlayed() { return PlayerStore.lastPlayed(server.store().read(uuid), "firstPlayed"); }

    @Override
    public long getLastPlayed() {
        long t = PlayerStore.lastPlayed(server.store().read(uuid), "lastPlayed");
        return t != 0 ? t : server.store().datFile(uuid).lastModified();
    }

    @Override public Player getPlayer() { return server.getPlayer(uuid); }
    @Override public boolean isOp() { return server.isOp(uuid); }
    @Override public void setOp(boolean op) { server.setOp(uuid, name, op); }

    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && uuid.equals(p.getUniqueId()); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return "OfflinePlayer{" + name + "," + uuid + "}"; }
}
