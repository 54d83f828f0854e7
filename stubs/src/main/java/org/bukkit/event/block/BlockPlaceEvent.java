// Stand-in for the Bukkit 1.8 API (org.bukkit.event.block.BlockPlaceEvent).
package org.bukkit.event.block;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Not cancellable here, unlike Bukkit's.
 */
@Getter
@RequiredArgsConstructor
public class BlockPlaceEvent extends Event {
    private final Block blockPlaced;
    private final Player player;
}
