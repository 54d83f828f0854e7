// Stand-in for the Bukkit 1.8 API (org.bukkit.World), held by the stand-in host: a world of blocks
// (AIR where none was set), its entities and the chunks that are unloaded.
package org.bukkit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class World {
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final Set<List<Integer>> unloadedChunks = new HashSet<>();
    @Getter
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(Arrays.asList(x, y, z), key -> new Block(this, x, y, z));
    }

    public Entity spawnEntity(Location location, EntityType type) {
        final Entity entity = new Entity(type, location.clone());
        entities.add(entity);
        return entity;
    }

    /**
     * Every chunk counts as loaded here until unloadChunk names it, whereas a Bukkit world reports
     * only chunks it has loaded.
     */
    public boolean isChunkLoaded(int x, int z) {
        return !unloadedChunks.contains(Arrays.asList(x, z));
    }

    public boolean unloadChunk(int x, int z) {
        return unloadedChunks.add(Arrays.asList(x, z));
    }
}
