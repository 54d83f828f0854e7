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
    private boolean onGround, lastOnGround, serverGround, position, lastPosition;
    private int delayedFlyingTicks;
    private float slipperiness = 0.6F;

    public PositionTracker(PlayerData data) {
        this.data = data;
        final Location location = data.getPlayer().getLocation();
        x = location.getX();
        y = lastY = location.getY();
        z = location.getZ();
        onGround = data.getPlayer().isOnGround();
    }

    public void handle(GPacketPlayClientFlying packet) {
        lastY = y;
        lastLastDeltaY = lastDeltaY;
        lastDeltaY = deltaY;
        lastOnGround = onGround;
        lastPosition = position;
        onGround = packet.isOnGround();
        position = packet.isPosition();

        if (position) {
            deltaX = packet.getX() - x;
            deltaY = packet.getY() - y;
            deltaZ = packet.getZ() - z;
            x = packet.getX();
            y = packet.getY();
            z = packet.getZ();
            delayedFlyingTicks = 0;
        } else {
            deltaX = deltaY = deltaZ = 0;
            delayedFlyingTicks++;
        }
        deltaXZ = MathUtil.hypot(deltaX, deltaZ);

        serverGround = getBlocks(0, -0.01, -0.01).anyMatch(block -> block.getType().isSolid());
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
     * The blocks that the player's box (0.6 wide) touches between y + minY and y + maxY, with the
     * box grown sideways by expand.
     */
    public Stream<Block> getBlocks(double expand, double minY, double maxY) {
        final World world = data.getPlayer().getWorld();
        final int minX = floor(x - 0.3 - expand), maxX = floor(x + 0.3 + expand);
        final int minZ = floor(z - 0.3 - expand), maxZ = floor(z + 0.3 + expand);
        final int fromY = floor(y + minY), toY = floor(y + maxY);
        final Stream.Builder<Block> blocks = Stream.builder();
        // Counted by offset, so a position at the int limits cannot wrap the loops around.
        for (int offsetX = 0; offsetX <= maxX - minX; offsetX++) {
            for (int offsetY = 0; offsetY <= toY - fromY; offsetY++) {
                for (int offsetZ = 0; offsetZ <= maxZ - minZ; offsetZ++) {
                    blocks.add(world.getBlockAt(minX + offsetX, fromY + offsetY, minZ + offsetZ));
                }
            }
        }
        return blocks.build();
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }
}
