/*
 * Checks each flying packet for water walking using block probes: just below the feet for the
 * water surface, at the feet and head for being in water, and two blocks up for a solid roof. Five
 * sub-checks, A1 to A5, share state across packets. That state includes a leaky tick counter, a
 * move counter, and the distance covered since entering water. Grace windows suppress most of the
 * sub-checks for 300 ms after a solid block was overhead and for 500 ms after a fall of more than
 * 1.1. Leaving both water states clears the move counter, the distance and the last water
 * location.
 */
package org.quadetix.meow.check.impl.flight;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientFlying;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;

@CheckManifest(name = "Jesus", type = "Normal", description = "Detects walking on water (Jesus)")
public final class Jesus extends Check implements PacketCheck {

    private int waterTicks;
    private double lastY = 0.0;
    private int consecutiveWaterMoves = 0;
    private long lastWaterTime = 0;
    private double totalWaterDistance = 0.0;
    private Location lastWaterLocation = null;

    private long lastSolidAboveTime = 0;
    private long lastHighFallTime = 0;
    private int upwardTicks = 0;

    public Jesus(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(GPacket packet) {
        if (!(packet instanceof PacketPlayClientFlying)) return;

        Player player = this.data.getPlayer();
        Location currentLocation = player.getLocation();
        // lastY is updated before the vehicle, flight and creative return, so deltaY is always
        // measured from the previous packet, even one that was skipped.
        double y = currentLocation.getY();
        double deltaY = y - lastY;
        lastY = y;

        if (player.isInsideVehicle() || player.getAllowFlight() || player.getGameMode().name().contains("CREATIVE")) {
            return;
        }

        boolean recentlyFellFromHeight = (System.currentTimeMillis() - lastHighFallTime) < 500;

        boolean isOnWaterSurface = checkWaterSurface(currentLocation);
        boolean isInWater = checkIfInWater(currentLocation);
        boolean hasSolidBlockAbove = checkSolidBlockAbove(currentLocation);

        if (player.getFallDistance() > 1.1f && !isOnWaterSurface && !isInWater) {
            lastHighFallTime = System.currentTimeMillis();
        }

        if (hasSolidBlockAbove) {
            lastSolidAboveTime = System.currentTimeMillis();
        }

        boolean gracePeriodAfterBlockAbove = (System.currentTimeMillis() - lastSolidAboveTime) < 300;

        // A1 needs the player to be on the surface, not on the ground, with a vertical change
        // under 0.001 and no grace window active. Its counter drops by 1 on any other packet, so
        // it fails from the sixth net qualifying packet onward.
        if (isOnWaterSurface && !player.isOnGround() && Math.abs(deltaY) < 0.001
                && !hasSolidBlockAbove && !gracePeriodAfterBlockAbove && !recentlyFellFromHeight) {
            waterTicks++;
            // consecutiveWaterMoves is incremented only here, so A2, A4 and A5 only fire after
            // A1's conditions have held often enough.
            consecutiveWaterMoves++;
            if (waterTicks > 5) {
                fail("Jesus A1: Walking on water surface detected (ticks: " + waterTicks + ")");
            }
        } else {
            waterTicks = Math.max(0, waterTicks - 1);
        }

        if (isInWater) {
            // With no stored water location, the speed is measured against the current location
            // and comes out as 0.
            double horizontalSpeed = Math.sqrt(
                    Math.pow(currentLocation.getX() - (lastWaterLocation != null ? lastWaterLocation.getX() : currentLocation.getX()), 2) +
                            Math.pow(currentLocation.getZ() - (lastWaterLocation != null ? lastWaterLocation.getZ() : currentLocation.getZ()), 2)
            );

            // Distance builds up only from moves faster than 0.1 with a vertical change under
            // 0.05. It is not cleared until the player leaves water.
            if (horizontalSpeed > 0.1 && Math.abs(deltaY) < 0.05) {
                totalWaterDistance += horizontalSpeed;
                if (totalWaterDistance > 3.0 && consecutiveWaterMoves > 10) {
                    if (!gracePeriodAfterBlockAbove && !recentlyFellFromHeight) {
                        fail("Jesus A2: Horizontal movement in water without sinking (dist: " + String.format("%.2f", totalWaterDistance) + ")");
                    }
                }
            }
        }

        if ((isOnWaterSurface || isInWater) && lastWaterLocation != null) {
            double distance = currentLocation.distance(lastWaterLocation);
            long timeDiff = System.currentTimeMillis() - lastWaterTime;

            if (timeDiff > 0 && distance > 0.5 && timeDiff < 100) {
                if (!recentlyFellFromHeight) {
                    fail("Jesus A3: Rapid water movement detected (dist: " + String.format("%.2f", distance) + ", time: " + timeDiff + "ms)");
                }
            }
        }

        if (isOnWaterSurface && Math.abs(deltaY) < 0.001 && !gracePeriodAfterBlockAbove && !recentlyFellFromHeight) {
            if (consecutiveWaterMoves > 15) {
                fail("Jesus A4: Stable Y position on water surface (moves: " + consecutiveWaterMoves + ")");
            }
        }

        // A5 flags any non-negative vertical change while in water, including standing still, once
        // more than 8 moves are counted.
        if (isInWater && deltaY >= 0 && consecutiveWaterMoves > 8) {
            if (!gracePeriodAfterBlockAbove && !recentlyFellFromHeight) {
                fail("Jesus A5: No gravity effect in water detected (deltaY: " + String.format("%.3f", deltaY) + ")");
            }
        }

        if (!isOnWaterSurface && !isInWater) {
            consecutiveWaterMoves = 0;
            totalWaterDistance = 0.0;
            lastWaterLocation = null;
        } else {
            lastWaterLocation = currentLocation.clone();
            lastWaterTime = System.currentTimeMillis();
        }
    }

    private boolean checkWaterSurface(Location location) {
        // Sampling 0.01 below the feet finds the water block that a player standing on the surface
        // is on top of.
        Block below = location.clone().add(0, -0.01, 0).getBlock();
        Material belowType = below.getType();

        return (belowType == Material.WATER || belowType == Material.STATIONARY_WATER);
    }

    private boolean checkIfInWater(Location location) {
        Block current = location.getBlock();
        // The feet block or the head block being water counts as in water.
        Block above = location.clone().add(0, 1, 0).getBlock();

        Material currentType = current.getType();
        Material aboveType = above.getType();

        return (currentType == Material.WATER || currentType == Material.STATIONARY_WATER ||
                aboveType == Material.WATER || aboveType == Material.STATIONARY_WATER);
    }

    private boolean checkSolidBlockAbove(Location location) {
        // The solid test alone already rules out air and water. The extra comparisons do not
        // change the result.
        Block above = location.clone().add(0, 2, 0).getBlock(); // Check 2 blocks up
        Material aboveType = above.getType();

        return (aboveType != Material.AIR &&
                aboveType != Material.WATER &&
                aboveType != Material.STATIONARY_WATER &&
                aboveType.isSolid());
    }
}
