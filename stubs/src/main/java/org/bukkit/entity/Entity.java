// Stand-in for the Bukkit 1.8 API (org.bukkit.entity.Entity): an entity of the stand-in host, with
// the state the plug-in reads.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

@Getter
@Setter
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int entityId = NEXT_ID.incrementAndGet();
    private final UUID uniqueId = UUID.randomUUID();
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector();
    private float fallDistance;
    private boolean onGround;
    private Entity vehicle;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    /**
     * Bukkit also ejects any earlier passenger; this only sets the new one's vehicle.
     */
    public boolean setPassenger(Entity passenger) {
        passenger.vehicle = this;
        return true;
    }

    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    /**
     * Compares location points here, where Bukkit tests bounding boxes grown by x, y and z.
     */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return getWorld().getEntities().stream()
                .filter(other -> other != this
                        && Math.abs(other.location.getX() - location.getX()) <= x
                        && Math.abs(other.location.getY() - location.getY()) <= y
                        && Math.abs(other.location.getZ() - location.getZ()) <= z)
                .collect(Collectors.toList());
    }
}
