package org.quadetix.meow.check.impl.flight;

import java.util.stream.Stream;

import org.bukkit.Location;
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

        // A block on any side holds it up too, as the game only places against a block.
        Location at = placedBlock.getLocation();
        if (blockBelow.getType() == Material.AIR && Stream.of(at.clone().add(0, 1, 0), at.clone().add(1, 0, 0),
                at.clone().add(-1, 0, 0), at.clone().add(0, 0, 1), at.clone().add(0, 0, -1))
                .allMatch(side -> side.getBlock().getType() == Material.AIR)) {
            fail("AirPlace: Placing block in air without support");
        }

        // Check 2: Placing blocks inside player body
        Vector eye = player.getLocation().toVector().add(new Vector(0, player.getEyeHeight(), 0));
        Vector block = placedBlock.getLocation().toVector().add(new Vector(0.5, 0.5, 0.5));

        // Check if the block overlaps the player's box, 0.6 wide and 1.8 high from the feet (the
        // eye height under the eye): its centre within 0.8 sideways and 1.4 of the box's middle.
        if (Math.abs(block.getX() - eye.getX()) < 0.8 && Math.abs(block.getZ() - eye.getZ()) < 0.8
                && Math.abs(block.getY() - (eye.getY() - player.getEyeHeight() + 0.9)) < 1.4) {
            fail("GhostPlace: Block placed inside player body");
        }
    }
}
