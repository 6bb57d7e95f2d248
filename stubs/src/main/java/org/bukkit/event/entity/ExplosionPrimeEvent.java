// Stand-in for the Bukkit/Paper server API: only the members EldaToCore calls, run by the stand-in host in stubs/.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Fired when an entity is about to explode. */
public class ExplosionPrimeEvent extends Event implements Cancellable {
    private final Entity entity;
    private final float radius;
    private final boolean fire;
    private boolean cancelled;

    public ExplosionPrimeEvent(Entity entity, float radius, boolean fire) {
        this.entity = entity;
        this.radius = radius;
        this.fire = fire;
    }

    public Entity getEntity() { return entity; }
    public float getRadius() { return radius; }
    public boolean getFire() { return fire; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
