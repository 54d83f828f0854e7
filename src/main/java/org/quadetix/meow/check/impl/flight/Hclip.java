/*
 * Checks each flying packet by comparing the player's server location with the one stored on the
 * previous packet. The very first packet only stores the location. When the horizontal move is 8
 * blocks or more and the player is not in a vehicle, the straight path between the two points is
 * sampled every 0.25 blocks. The check fails if any sample finds a solid block at feet or head
 * height. The stored location is replaced on every packet after the first, whatever the outcome.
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

@CheckManifest(name = "Hclip", type = "Clip", description = "Detects horizontal clipping through walls or teleportation")
public final class Hclip extends Check implements PacketCheck {

    private Location lastLocation;
    private boolean initialized = false;

    public Hclip(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(GPacket packet) {
        if (!(packet instanceof PacketPlayClientFlying)) {
            return;
        }

        Player player = data.getPlayer();
        Location current = player.getLocation();

        if (!initialized) {
            lastLocation = current.clone();
            initialized = true;
            return;
        }

        double deltaX = current.getX() - lastLocation.getX();
        double deltaZ = current.getZ() - lastLocation.getZ();
        double horizontalDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);

        // The negated test is also true when the distance is NaN, not just for 8.0 or more.
        if (!(horizontalDistance < 8.0)) { // too fast / teleport-like
            if (!player.isInsideVehicle()) {
                // For example, a 10-block move gives 40 steps. The loop then takes 41 samples,
                // from ratio 0 at the old spot to ratio 1 at the new one.
                int steps = (int) Math.ceil(horizontalDistance / 0.25);

                boolean clipped = false;

                for (int i = 0; i <= steps; i++) {
                    double ratio = (double) i / steps;
                    double interpX = lastLocation.getX() + deltaX * ratio;
                    double interpZ = lastLocation.getZ() + deltaZ * ratio;

                    // Check columns at feet and head level; the row under the feet is the floor
                    for (int yOffset = 0; yOffset <= 1; yOffset++) {
                        // Every sample uses the current block Y, not an interpolated height.
                        int checkY = current.getBlockY() + yOffset;
                        Block block = player.getWorld().getBlockAt((int) Math.floor(interpX), checkY, (int) Math.floor(interpZ));
                        Material type = block.getType();

                        // Solid blocks the player can overlap or move through are skipped, as are
                        // any whose name contains STEP or CARPET.
                        if (type.isSolid()
                                && type != Material.LADDER
                                && type != Material.VINE
                                && type != Material.SLIME_BLOCK
                                && type != Material.WATER
                                && type != Material.LAVA
                                && !type.name().contains("STEP")
                                && !type.name().contains("CARPET")) {
                            clipped = true;
                            break;
                        }
                    }

                    if (clipped) break;
                }

                if (clipped) {
                    fail("HClip detected: horizontal clip through block. Distance: " + horizontalDistance);
                }

                // Updating here means the next packet measures only from this point, so one long
                // move is judged once.
                lastLocation = current.clone();
            } else {
                lastLocation = current.clone();
            }
        } else {
            lastLocation = current.clone();
        }
    }
}
