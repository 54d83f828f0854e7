// Stand-in for the Bukkit 1.8 API (org.bukkit.Location).
package org.bukkit;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

@Getter
@AllArgsConstructor
public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    @Setter
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0, 0);
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Location subtract(double x, double y, double z) {
        return add(-x, -y, -z);
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    /**
     * No world check here; Bukkit throws IllegalArgumentException for a null location or one in
     * another world.
     */
    public double distance(Location other) {
        return Math.sqrt(toVector().distanceSquared(other.toVector()));
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
