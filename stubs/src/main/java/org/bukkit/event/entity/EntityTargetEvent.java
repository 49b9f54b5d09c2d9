// Stand-in for the game server's API (org.bukkit.event.entity): a mob picks a target.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, this event holds no targeting entity or reason, only the target.
 */
public class EntityTargetEvent extends Event implements Cancellable {
    private Entity target;
    private boolean cancel;

    public EntityTargetEvent(Entity target) {
        this.target = target;
    }

    public Entity getTarget() { return target; }
    public void setTarget(Entity target) { this.target = target; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
