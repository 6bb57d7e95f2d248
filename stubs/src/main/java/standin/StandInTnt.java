// Stand-in host for a Bukkit/Paper server: primed TNT.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TNTPrimed;

/** Primed TNT whose fuse the server counts down once per tick. */
final class StandInTnt extends StandInEntity implements TNTPrimed {
    private volatile int fuse = 80;

    StandInTnt(Location location) {
        super(EntityType.TNT, UUID.randomUUID(), location);
    }


    /** Counts the fuse down by one tick and returns what is left. */
    int countDown() { return --fuse; }
}
