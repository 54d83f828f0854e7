/*
 * Counts flying packets since join, the last teleport and the last explosion; PlayerData calls
 * handle after the position, rotation and velocity trackers. handleTeleport and handleExplosion
 * reset their counters when those events come in. isExempt(types...) is true if any given type
 * applies, and each type is worked out at call time from the player, PositionTracker's box lookups
 * at its latest position, and the other trackers.
 */
package org.quadetix.meow.exempt;

import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientFlying;

import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.data.tracker.PositionTracker;

/**
 * Says which exemptions apply now, from the player, the blocks around its latest position and the
 * other trackers.
 */
public final class ExemptTracker {
    private final PlayerData data;
    /**
     * Flying packets in all, and since the last teleport and explosion; none yet counts as long
     * past every window.
     */
    private int flyingTicks, ticksSinceTeleport = 100, ticksSinceExplosion = 100;
    /**
     * teleportPending stays set from handleTeleport until a packet with a position arrives;
     * teleport is true on each packet handled while it was set, including the one that clears it.
     */
    private boolean teleportPending, teleport;

    public ExemptTracker(PlayerData data) {
        this.data = data;
    }

    public void handleTeleport() {
        teleportPending = true;
        ticksSinceTeleport = 0;
    }

    public void handleExplosion() {
        ticksSinceExplosion = 0;
    }

    public void handle(GPacketPlayClientFlying packet) {
        flyingTicks++;
        ticksSinceExplosion++;
        // The client's next position packet answers the teleport, so it still belongs to it.
        teleport = teleportPending;
        if (packet.isPosition()) teleportPending = false;
        // Example: after handleTeleport, packets N, P, P give teleport true, true, false and
        // ticksSinceTeleport 0, 0, 1.
        ticksSinceTeleport = teleport ? 0 : ticksSinceTeleport + 1;
    }

    public boolean isExempt(ExemptType... types) {
        // An empty list of types gives false.
        return Arrays.stream(types).anyMatch(this::isExempt);
    }

    private boolean isExempt(ExemptType type) {
        final PositionTracker position = data.getPositionTracker();
        final Player player = data.getPlayer();
        switch (type) {
            case AIM:
                // A divisor is 0 only when this delta is 0 and the previous one was at most
                // 1.0E-4, since gcd then returns the first argument at once.
                return data.getRotationTracker().getDivisorX() == 0 || data.getRotationTracker().getDivisorY() == 0;
            case TELEPORT:
                return teleport || teleportPending;
            case TELEPORTED_RECENTLY:
                return teleportPending || ticksSinceTeleport <= 20;
            case JOIN:
                // This covers the first 40 flying packets after this tracker was created.
                return flyingTicks <= 40;
            case VELOCITY:
                return data.getVelocityTracker().getTicksSinceVelocity() <= 20;
            case EXPLOSION:
                return ticksSinceExplosion <= 40;
            case FLIGHT:
                return player.getAllowFlight() || player.isFlying();
            case VEHICLE:
                return player.isInsideVehicle();
            case BOAT:
                return Stream.concat(Stream.of(player.getVehicle()), player.getNearbyEntities(1, 1, 1).stream())
                        .anyMatch(entity -> entity != null && entity.getType() == EntityType.BOAT);
            case CHUNK:
                // Flooring first keeps negative positions in the right chunk: x -0.5 floors to -1,
                // and -1 >> 4 is chunk -1.
                return !player.getWorld().isChunkLoaded((int) Math.floor(position.getX()) >> 4, (int) Math.floor(position.getZ()) >> 4);
            case LIQUID:
                // The box spans the player's 1.8 height from the feet up.
                return position.getBlocks(0, 0, 1.8).anyMatch(Block::isLiquid);
            case CLIMBABLE:
                return position.getBlocks(0, 0, 1.8).anyMatch(is(Material.LADDER, Material.VINE));
            case WEB:
                return position.getBlocks(0, 0, 1.8).anyMatch(is(Material.WEB));
            case SLIME:
                // A slice 0.5 under the feet catches blocks lower than full height; at y 63.875 it
                // reads layer floor(63.375) = 63.
                return position.getBlocks(0, -0.5, -0.5).anyMatch(is(Material.SLIME_BLOCK));
            case SOUL_SAND:
                return position.getBlocks(0, -0.5, -0.5).anyMatch(is(Material.SOUL_SAND));
            case ICE:
                return position.getBlocks(0, -0.5, -0.5).anyMatch(is(Material.ICE, Material.PACKED_ICE));
            case PISTON:
                // The box is grown by 1 sideways and runs from 1 below the feet to 2.8 above.
                return position.getBlocks(1, -1, 2.8).anyMatch(is(Material.PISTON_BASE, Material.PISTON_STICKY_BASE,
                        Material.PISTON_EXTENSION, Material.PISTON_MOVING_PIECE));
            case UNDER_BLOCK:
                // The slice from 1.8 to 2.3 above the feet covers the layer just over the head.
                return position.getBlocks(0, 1.8, 2.3).anyMatch(block -> block.getType().isSolid());
            case WALL:
                // Growing the box by 0.1 catches solid blocks within 0.1 of its sides.
                return position.getBlocks(0.1, 0, 1.79).anyMatch(block -> block.getType().isSolid());
            case STEP:
                return position.isOnGround() && position.getDeltaY() > 0 && position.getDeltaY() <= 0.6;
            case SLOW:
                // By the counter's rules this holds through a run without positions and the two
                // positioned packets after it.
                return position.getDelayedFlyingTicks() > 0;
            case SNEAK_EDGE:
                // Only the block 0.5 under the centre of the feet is tested, so standing partly
                // over air at the centre counts as an edge.
                return player.isSneaking() && position.isOnGround()
                        && !player.getWorld().getBlockAt((int) Math.floor(position.getX()),
                        (int) Math.floor(position.getY() - 0.5), (int) Math.floor(position.getZ())).getType().isSolid();
            default:
                return false;
        }
    }

    private static Predicate<Block> is(Material... types) {
        return block -> Arrays.asList(types).contains(block.getType());
    }
}
