package org.quadetix.meow.check.impl.flight;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.util.Vector;
import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.data.PlayerData;

@CheckManifest(name = "AirPlace", type = "Ghost", description = "Detects block placing in air and inside player body")
public class AirPlace extends Check implements Listener {

    public AirPlace(PlayerData data) {
        super(data);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();

        // The listener receives place events for every player, so only the player this data
        // belongs to is checked here.
        if (!player.getUniqueId().equals(data.getPlayer().getUniqueId())) {
            return;
        }

        Block placedBlock = event.getBlockPlaced();

        // Check 1: Placing blocks in air without support
        Block blockBelow = placedBlock.getLocation().clone().add(0, -1, 0).getBlock();

        // Only the block directly underneath counts as support, so a placement held up only from
        // the side still fails this check.
        if (blockBelow.getType() == Material.AIR) {
            fail("AirPlace: Placing block in air without support");
        }

        // Check 2: Placing blocks inside player body
        Vector eye = player.getLocation().toVector().add(new Vector(0, player.getEyeHeight(), 0));
        Vector block = placedBlock.getLocation().toVector();

        // Check if block is too close to eye (inside player)
        if (block.distanceSquared(eye) < 1.0) {
            fail("GhostPlace: Block placed inside player body");
        }
    }
}
