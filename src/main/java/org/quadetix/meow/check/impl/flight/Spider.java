/*
 * Checks each flying packet for wall climbing. Players who may fly, are in creative or spectator
 * mode, are in water, or are on a ladder or vine beside a solid block are skipped, and their
 * counters are reset. Touching the ground also resets the counters, and leaving it with a rise
 * above 0.4 opens a 20-packet jump window. A fail needs all of the following: at least 15 packets
 * off the ground, no jump window, not sneaking, a solid block within 0.4 of the player
 * horizontally at feet level, no solid block under the feet, and a rise between 0.1 and 0.3 that
 * is not within 0.02 of 0.42.
 */
package org.quadetix.meow.check.impl.flight;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientFlying;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;

@CheckManifest(name = "Spider", type = "Normal", description = "Detects spider movement")
public final class Spider extends Check implements PacketCheck {

    private int offGroundTicks = 0;
    private boolean wasOnGround = false;
    private int jumpTicks = 0;
    private double lastY = 0;

    public Spider(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(GPacket packet) {
        if (!(packet instanceof PacketPlayClientFlying)) return;

        Player player = data.getPlayer();
        if (player.getAllowFlight() || player.isFlying() || player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            reset();
            return;
        }

        if (isInWater(player)) {
            reset();
            return;
        }

        if (isOnLadderWithBlock(player)) {
            reset();
            return;
        }

        double currentY = player.getLocation().getY();
        double deltaY = data.getPositionTracker().getDeltaY();

        // This runs before the ground check, so the window is only opened on the packet where the
        // player leaves the ground. It is decremented straight away, leaving 19 packets.
        if (wasOnGround && !player.isOnGround() && deltaY > 0.4) {
            jumpTicks = 20;
        }
        if (jumpTicks > 0) {
            jumpTicks--;
        }

        // The ground branch zeroes both counters, so any open jump window is closed on landing.
        if (player.isOnGround()) {
            reset();
            wasOnGround = true;
            lastY = currentY;
            return;
        }

        offGroundTicks++;
        wasOnGround = false;

        if (jumpTicks > 0) {
            lastY = currentY;
            return;
        }

        if (player.isSneaking() && isNextToWall(player)) {
            lastY = currentY;
            return;
        }

        // offGroundTicks counts packets since leaving the ground, so roughly the first 15 packets
        // of any airtime are never flagged.
        if (offGroundTicks < 15) {
            lastY = currentY;
            return;
        }

        // A rise within 0.02 of 0.42 is let through on its own, even outside the jump window.
        if (Math.abs(deltaY - 0.42) < 0.02) {
            lastY = currentY;
            return;
        }

        if (deltaY < 0.05) {
            lastY = currentY;
            return;
        }

        if (!isNextToWall(player)) {
            lastY = currentY;
            return;
        }

        if (isBlockUnder(player)) {
            lastY = currentY;
            return;
        }

        // The helper is narrower than this range, so only rises strictly between 0.1 and 0.3 fail.
        // For example, 0.2 fails and 0.35 does not.
        if (deltaY > 0 && deltaY < 0.5 && isConsistentUpwardMovement(deltaY)) {
            fail("Spider detected! deltaY=" + deltaY + ", offGroundTicks=" + offGroundTicks);
        }

        lastY = currentY;
    }

    private boolean isConsistentUpwardMovement(double deltaY) {
        return deltaY > 0.1 && deltaY < 0.3;
    }

    private void reset() {
        offGroundTicks = 0;
        jumpTicks = 0;
    }

    private boolean isInWater(Player player) {
        Block block = player.getLocation().getBlock();
        Material type = block.getType();
        return type == Material.WATER || type == Material.STATIONARY_WATER;
    }

    /**
     * Counts as on a ladder if the feet block or the block above is a ladder or vine. It then
     * needs any of the four blocks directly beside the player at feet level to be solid.
     */
    private boolean isOnLadderWithBlock(Player player) {
        Vector loc = player.getLocation().toVector();
        double y = player.getLocation().getY();

        Block currentBlock = player.getLocation().getBlock();
        boolean onLadder = currentBlock.getType() == Material.LADDER ||
                currentBlock.getType() == Material.VINE;

        Block aboveBlock = player.getWorld().getBlockAt(loc.getBlockX(), (int) y + 1, loc.getBlockZ());
        if (!onLadder) {
            onLadder = aboveBlock.getType() == Material.LADDER ||
                    aboveBlock.getType() == Material.VINE;
        }

        if (!onLadder) return false;

        Vector[] directions = {
                new Vector(1, 0, 0),
                new Vector(-1, 0, 0),
                new Vector(0, 0, 1),
                new Vector(0, 0, -1)
        };

        for (Vector dir : directions) {
            Vector checkPos = loc.clone().add(dir);
            Block b = player.getWorld().getBlockAt(checkPos.getBlockX(), (int) y, checkPos.getBlockZ());

            if (b.getType().isSolid()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Probes 0.4 blocks out along each horizontal axis at feet level. For example, x = 10.7 plus
     * 0.4 gives 11.1, which checks block column 11.
     */
    private boolean isNextToWall(Player player) {
        Vector loc = player.getLocation().toVector();
        double y = player.getLocation().getY();

        Vector[] directions = {
                new Vector(0.4, 0, 0),
                new Vector(-0.4, 0, 0),
                new Vector(0, 0, 0.4),
                new Vector(0, 0, -0.4)
        };

        for (Vector dir : directions) {
            Vector checkPos = loc.clone().add(dir);
            Block b = player.getWorld().getBlockAt(checkPos.getBlockX(), (int) y, checkPos.getBlockZ());
            if (b.getType().isSolid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the single block directly below the feet block, not the neighbouring columns.
     */
    private boolean isBlockUnder(Player player) {
        Vector loc = player.getLocation().toVector();
        Block b = player.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
        return b.getType().isSolid();
    }
}
