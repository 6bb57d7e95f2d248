// Stand-in host for a Bukkit/Paper server: base of the host's entities.
package standin;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Vector;

/** An entity with a position and velocity, listed by its world until removed. */
abstract class StandInEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int id = IDS.incrementAndGet();
    private final UUID uuid;
    private final EntityType type;
    private volatile Location location;
    private volatile Vector velocity = new Vector();
    private volatile boolean dead;

    StandInEntity(EntityType type, UUID uuid, Location location) {
        this.type = type;
        this.uuid = uuid;
        this.location = location.clone();
    }

    @Override public int getEntityId() { return id; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public Vector getVelocity() { return velocity.clone(); }
    /**
     * The velocity is only stored: unlike on a real server, no tick moves the entity by it.
     */
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public boolean isDead() { return dead; }

    void setLocation(Location l) { location = l.clone(); }

    @Override
    public void remove() {
        dead = true;
        ((StandInWorld) getWorld()).removeEntity(this);
    }
}
