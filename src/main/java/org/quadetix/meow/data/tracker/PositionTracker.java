/*
 * Keeps the player's position from flying packets; PlayerData updates it first for each one.
 * handle moves the previous values into the last* fields, takes deltas from the packet's position
 * or sets them to 0, and counts runs of packets without a position. It then reads serverGround and
 * slipperiness from the world at the new position. getBlocks is the shared box lookup that
 * ExemptTracker uses for its block exemptions, and it reads x, y and z as the latest handle left
 * them.
 */
package org.quadetix.meow.data.tracker;

import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientFlying;

import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.util.math.MathUtil;

/**
 * The player's position as its flying packets give it, the deltas between them, and the ground and
 * block under the feet.
 */
@Getter
public final class PositionTracker {
    @Getter(AccessLevel.NONE)
    private final PlayerData data;
    private double x, y, z, lastY;
    private double deltaX, deltaY, deltaZ, deltaXZ, lastDeltaY, lastLastDeltaY;
    private boolean onGround, lastOnGround, serverGround, position, lastPosition, lastLastPosition;
    private int delayedFlyingTicks;
    private float slipperiness = 0.6F;

    public PositionTracker(PlayerData data) {
        this.data = data;
        final Location location = data.getPlayer().getLocation();
        x = location.getX();
        // Before the first packet the position comes from the player's location, and lastY equals
        // y.
        y = lastY = location.getY();
        z = location.getZ();
        onGround = data.getPlayer().isOnGround();
    }

    public void handle(GPacketPlayClientFlying packet) {
        // These shifts must come before onGround and position are overwritten from the packet.
        lastY = y;
        lastLastDeltaY = lastDeltaY;
        lastDeltaY = deltaY;
        lastOnGround = onGround;
        lastLastPosition = lastPosition;
        lastPosition = position;
        onGround = packet.isOnGround();
        position = packet.isPosition();
        // The position packet that ends a run without a position, and the one after it, still hold
        // the run's count; a new run counts from 1.
        if (position ? lastPosition && lastLastPosition : lastPosition) delayedFlyingTicks = 0;

        if (position) {
            deltaX = packet.getX() - x;
            deltaY = packet.getY() - y;
            deltaZ = packet.getZ() - z;
            x = packet.getX();
            y = packet.getY();
            z = packet.getZ();
        } else {
            // Without a position the stored x, y and z stay as they were, so the next position's
            // delta spans the whole gap.
            deltaX = deltaY = deltaZ = 0;
            delayedFlyingTicks++;
        }
        deltaXZ = MathUtil.hypot(deltaX, deltaZ);

        // With minY equal to maxY the slice covers the single layer at floor(y - 0.01); standing
        // at y 64.0, that is layer 63.
        serverGround = getBlocks(0, -0.01, -0.01).anyMatch(block -> block.getType().isSolid());
        // Example: y 64.0 reads the block at 63; any type besides ice, packed ice and slime gives
        // 0.6.
        switch (data.getPlayer().getWorld().getBlockAt(floor(x), floor(y) - 1, floor(z)).getType()) {
            case ICE:
            case PACKED_ICE:
                slipperiness = 0.98F;
                break;
            case SLIME_BLOCK:
                slipperiness = 0.8F;
                break;
            default:
                slipperiness = 0.6F;
        }
    }

    /**
     * The blocks that the player's box (0.6 wide) overlaps between y + minY and y + maxY, with the
     * box grown sideways by expand. A block that a face of the box only touches is left out, as in
     * the game's own box test.
     */
    public Stream<Block> getBlocks(double expand, double minY, double maxY) {
        final World world = data.getPlayer().getWorld();
        // 1.0E-9 under the half width absorbs the rounding of x - 0.3, so a touch on either side
        // stays a touch.
        final double halfWidth = 0.3 + expand - 1.0E-9;
        // Example: x 10.5 covers column 10 only. At x 10.3 the box's face lies on x = 10, and
        // floor(10.000000001) = 10 leaves column 9 out.
        final int minX = floor(x - halfWidth), maxX = ceil(x + halfWidth) - 1;
        final int minZ = floor(z - halfWidth), maxZ = ceil(z + halfWidth) - 1;
        // A flat slice (minY == maxY) still looks at the block it lies in.
        final int fromY = floor(y + minY), toY = Math.max(fromY, ceil(y + maxY) - 1);
        final Stream.Builder<Block> blocks = Stream.builder();
        // Counted by offset, so a position at the int limits cannot wrap the loops around.
        for (int offsetX = 0; offsetX <= maxX - minX; offsetX++) {
            for (int offsetY = 0; offsetY <= toY - fromY; offsetY++) {
                for (int offsetZ = 0; offsetZ <= maxZ - minZ; offsetZ++) {
                    blocks.add(world.getBlockAt(minX + offsetX, fromY + offsetY, minZ + offsetZ));
                }
            }
        }
        // Every block is fetched before the stream is returned, and each call returns a new stream
        // because a stream can be consumed only once.
        return blocks.build();
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private static int ceil(double value) {
        return (int) Math.ceil(value);
    }
}
