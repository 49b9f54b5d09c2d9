// Stand-in for the game server's API (org.bukkit.scheduler): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
