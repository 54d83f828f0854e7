/*
 * Flags a player whose height changes by at least 0.5 between flying packets if the span between
 * the old and new height crosses a solid block in the player's column, or if an airborne rise
 * exceeds an allowed limit. Each packet measures deltaY against the stored height, refreshes the
 * slime tracking, then runs a chain of early exits (small moves, vehicles, slime, airborne falls,
 * special blocks) before the block scan and the limit test. Every exit after the first packet
 * stores the current height in lastY, so each delta covers exactly one packet. The slime fields
 * carry over between packets and can exempt later packets.
 */
package org.quadetix.meow.check.impl.flight;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientFlying;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;

@CheckManifest(name = "VClip", type = "Clip", description = "Detects vertical clipping through blocks and suspicious vertical teleports")
public final class Vclip extends Check implements PacketCheck {

    private double lastY;
    /**
     * Reassigned on every packet that reaches the limit calculation, so it carries no value from
     * one packet to the next.
     */
    private double maxDeltaY;
    private boolean initialized = false;

    /**
     * Raised to at least 20 whenever slime is below or nearby, then lowered by one per packet
     * without slime; any positive value exempts upward moves and blocks the teleport flag.
     */
    private int slimeTicks = 0;
    /**
     * Starts at 0, so the 3000 ms window cannot apply before the first bounce is recorded.
     */
    private long lastSlimeBounceTime = 0;

    private boolean isSlimeBouncing = false;
    private double maxSlimeBounceHeight = 0;

    /**
     * Milliseconds, because it is compared against differences of System.currentTimeMillis().
     */
    private static final long SLIME_EXEMPT_TIME = 3000;
    private static final double SLIME_BOUNCE_THRESHOLD = 0.8;
    private static final double MAX_SLIME_BOUNCE = 30.0;

    public Vclip(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final GPacket packet) {
        if (!(packet instanceof PacketPlayClientFlying))
            return;

        Player player = data.getPlayer();
        double currentY = player.getLocation().getY();
        long currentTime = System.currentTimeMillis();

        // The first packet only records a height, so no delta is ever measured from the initial 0.
        if (!initialized) {
            lastY = currentY;
            initialized = true;
            return;
        }

        double deltaY = currentY - lastY;

        // Computed before the bounce update because that update decides bouncing from this value.
        boolean nearSlimeBlock = checkSlimeBlocksNearby(player);

        updateSlimeBounceState(deltaY, nearSlimeBlock, currentTime);

        Block below = player.getLocation().subtract(0, 1, 0).getBlock();
        if (below.getType() == Material.SLIME_BLOCK || nearSlimeBlock) {
            slimeTicks = Math.max(slimeTicks, 20);
        } else {
            slimeTicks = Math.max(0, slimeTicks - 1);
        }

        // For example, a plain 0.42 jump rise stops here and never reaches the limit or the block
        // scan.
        if (Math.abs(deltaY) < 0.5 || player.isInsideVehicle()) {
            lastY = currentY;
            return;
        }

        if (isSlimeBouncing || (currentTime - lastSlimeBounceTime <= SLIME_EXEMPT_TIME) ||
                (nearSlimeBlock && Math.abs(deltaY) > SLIME_BOUNCE_THRESHOLD)) {
            lastY = currentY;
            return;
        }

        maxDeltaY = 1.3;

        // Sampling 0.1 below the feet hits the block being stood on even when the player is
        // exactly on its top face.
        Block standingOn = player.getLocation().subtract(0, 0.1, 0).getBlock();
        String blockName = standingOn.getType().name();

        boolean onSlab = blockName.contains("SLAB") || blockName.contains("STEP");
        boolean onBed = blockName.contains("BED");
        boolean onStairs = blockName.contains("STAIRS");
        boolean onFence = blockName.contains("FENCE") || blockName.contains("WALL");
        boolean onTrapdoor = blockName.contains("TRAPDOOR");
        boolean onAnvil = standingOn.getType() == Material.ANVIL;

        int jumpAmplifier = 0;
        for (PotionEffect effect : player.getActivePotionEffects()) {
            if (effect.getType().equals(PotionEffectType.JUMP)) {
                // The stored amplifier is zero-based, so adding one gives the effect level.
                jumpAmplifier = effect.getAmplifier() + 1;
                break;
            }
        }

        if (jumpAmplifier > 0) {
            maxDeltaY = 2.419 + (jumpAmplifier * 0.1);
            if (onSlab || onStairs) maxDeltaY += 0.5;
        }

        // Only downward moves reported on ground continue past this point; airborne falls are
        // never checked.
        if (deltaY < 0 && !player.isOnGround()) {
            lastY = currentY;
            return;
        }

        if (deltaY > 0 && (slimeTicks > 0 || isSlimeBouncing || nearSlimeBlock) && Math.abs(deltaY) <= MAX_SLIME_BOUNCE) {
            lastY = currentY;
            return;
        }

        if (onSlab || onBed || onStairs || onFence || onTrapdoor || onAnvil) {
            lastY = currentY;
            return;
        }

        boolean throughBlock = false;
        if (!isSlimeBouncing && !nearSlimeBlock) {
            double minY = Math.min(currentY, lastY);
            double maxY = Math.max(currentY, lastY);

            // Steps up in 0.5 from the lower height, using the player's current block X and Z. For
            // example, going from 64.0 to 66.0 samples 64.0, 64.5, 65.0 and 65.5, so it checks
            // blocks 64 and 65 but not 66.
            for (double y = minY; y < maxY; y += 0.5) {
                Block block = player.getWorld().getBlockAt(
                        player.getLocation().getBlockX(),
                        (int) y,
                        player.getLocation().getBlockZ()
                );

                Material type = block.getType();
                if (type.isSolid() &&
                        type != Material.LADDER &&
                        type != Material.VINE &&
                        type != Material.SLIME_BLOCK &&
                        type != Material.ANVIL &&
                        !type.name().contains("SLAB") &&
                        !type.name().contains("STEP") &&
                        !type.name().contains("STAIRS") &&
                        !type.name().contains("BED") &&
                        !type.name().contains("FENCE") &&
                        !type.name().contains("WALL") &&
                        !type.name().contains("TRAPDOOR")) {
                    throughBlock = true;
                    break;
                }
            }
        }

        if (throughBlock) {
            fail("VClip detected: Moved through solid block. deltaY=" + deltaY);
        } else if (deltaY > maxDeltaY && !player.isOnGround() && slimeTicks <= 0 && !isSlimeBouncing && (!nearSlimeBlock || Math.abs(deltaY) > MAX_SLIME_BOUNCE)) {
            fail("VClip detected: Suspicious vertical teleport. deltaY=" + deltaY);
        }

        lastY = currentY;
    }

    /**
     * Scans a 3x5x3 box around the player's location: x and z from -1 to 1, and y from -3 to +1.
     * That is 45 blocks, and it returns on the first slime block found.
     */
    private boolean checkSlimeBlocksNearby(Player player) {
        Location loc = player.getLocation();

        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = -3; y <= 1; y++) {
                    Block block = loc.clone().add(x, y, z).getBlock();
                    if (block != null && block.getType() == Material.SLIME_BLOCK) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void updateSlimeBounceState(double deltaY, boolean nearSlimeBlock, long currentTime) {
        // A move larger than 0.8 beside slime starts a bounce and stamps its start time; later
        // large moves leave that time unchanged.
        if (nearSlimeBlock && Math.abs(deltaY) > SLIME_BOUNCE_THRESHOLD) {
            if (!isSlimeBouncing) {
                isSlimeBouncing = true;
                lastSlimeBounceTime = currentTime;
                maxSlimeBounceHeight = Math.abs(deltaY);
            } else {
                maxSlimeBounceHeight = Math.max(maxSlimeBounceHeight, Math.abs(deltaY));
            }
        }

        else if (isSlimeBouncing) {
            // An active bounce ends when movement is under 0.2 and more than 1 s has passed since
            // it started, or when any other movement comes more than 3 s after the start.
            if (Math.abs(deltaY) < 0.2) {
                if (currentTime - lastSlimeBounceTime > 1000) {
                    isSlimeBouncing = false;
                    maxSlimeBounceHeight = 0;
                }
            } else if (currentTime - lastSlimeBounceTime > SLIME_EXEMPT_TIME) {
                isSlimeBouncing = false;
                maxSlimeBounceHeight = 0;
            }
        }
    }
}
