// Stand-in for the Bukkit 1.8 API (org.bukkit.block.Block): one block of the stand-in world.
package org.bukkit.block;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

@Getter
@RequiredArgsConstructor
public class Block {
    private final World world;
    private final int x, y, z;
    /**
     * setType only stores the type here; Bukkit also applies physics.
     */
    @Setter
    private Material type = Material.AIR;

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public boolean isLiquid() {
        return type == Material.WATER || type == Material.STATIONARY_WATER
                || type == Material.LAVA || type == Material.STATIONARY_LAVA;
    }
}
