/*
 * Flags players who move horizontally too fast while in cobweb at foot or head height. Each
 * position update first passes the exemption, potion and vertical-motion gates, each of which
 * clears the per-visit counters. Ticks in web then run sub-checks A1 to A4 in a fixed order over
 * the counters they share. A1 must run before A2, because A2 reads the run length that A1 updates.
 * lastHorizontalDistance is stored only after A3 has compared against it.
 */
package org.quadetix.meow.check.impl.speed;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PositionCheck;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.exempt.ExemptType;
import org.quadetix.meow.update.PositionUpdate;
import org.quadetix.meow.util.math.MathUtil;

@CheckManifest(name = "Noweb", type = "Normal", description = "Detects speed modifications in cobwebs.")
public final class NoWeb extends Check implements PositionCheck {

    private double motionX, motionZ;
    /**
     * In-web ticks since the last reset; A3 needs more than 3, A1 more than 8, A4 more than 15 to
     * fail.
     */
    private int webTicks = 0;
    /**
     * Net count of over-limit ticks for A1: it rises on each fast tick and drops by one on each
     * slow tick, never below zero, so isolated spikes fade out.
     */
    private int suspiciousTicks = 0;
    private double lastHorizontalDistance = 0;
    /**
     * Lets the first tick outside web clear the counters once. resetCounters leaves this flag
     * alone.
     */
    private boolean wasInWeb = false;
    /**
     * Peak horizontal distance since the last reset, tracked by A4 from the second web tick.
     */
    private double maxWebSpeed = 0;
    private int consecutiveFastTicks = 0;
    
    public NoWeb(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(PositionUpdate update) {
        Player player = data.getPlayer();

        // Teleports, velocity, chunk loading, flight and vehicles make the movement unreliable, so
        // the whole visit restarts from zero.
        if (isExempt(ExemptType.TELEPORT, ExemptType.VELOCITY, 
                     ExemptType.CHUNK, ExemptType.FLIGHT, ExemptType.BOAT, ExemptType.VEHICLE)) {
            resetCounters();
            return;
        }

        boolean hasSpeedEffect = player.hasPotionEffect(PotionEffectType.SPEED);
        boolean hasJumpEffect = player.hasPotionEffect(PotionEffectType.JUMP);

        // Any speed or jump effect, at any level, clears the counters and skips every sub-check
        // for this tick.
        if (hasSpeedEffect || hasJumpEffect) {
            resetCounters();
            return;
        }

        boolean inWeb = isInCobweb(player);
        double deltaX = update.getDeltaX();
        double deltaZ = update.getDeltaZ();
        double deltaY = update.getDeltaY();
        
        double horizontalDistance = MathUtil.hypot(deltaX, deltaZ);
        
        // A vertical move over 0.3, or upward velocity over 0.2, is treated as a jump or launch
        // and restarts the visit. For example, deltaY 0.42 resets.
        if (Math.abs(deltaY) > 0.3 || player.getVelocity().getY() > 0.2) {
            resetCounters();
            return;
        }

        motionX = deltaX;
        motionZ = deltaZ;

        if (inWeb) {
            webTicks++;
            
            checkBasicNoWeb(horizontalDistance);
            
            checkConsistentSpeed(horizontalDistance);
            
            checkSpeedChange(horizontalDistance);
            
            checkWebSpeedComparison(horizontalDistance);
            
            lastHorizontalDistance = horizontalDistance;
            wasInWeb = true;

        } else {
            // Clears the counters so the next web visit starts fresh; later ticks outside web skip
            // the reset because the flag is then false.
            if (wasInWeb) {
                resetCounters();
            }
            wasInWeb = false;
        }
    }

    /**
     * A1 compares each tick against a limit of 0.66, raised by speed level and by 0.04 for any
     * jump effect. A run of six fast ticks from entry reaches suspiciousTicks 6 at webTicks 6,
     * which is not enough. If the run continues, it fails at webTicks 9, and it fails again on
     * every fast tick while both counts stay above their bounds.
     */
    private void checkBasicNoWeb(double horizontalDistance) {
        Player player = data.getPlayer();
        
        double maxNormalWebSpeed = 0.66;
        
        int speedLevel = getPotionLevel(player, PotionEffectType.SPEED);
        if (speedLevel == 1) {
            maxNormalWebSpeed = 0.76;
        } else if (speedLevel == 2) {
            maxNormalWebSpeed = 0.89;
        } else if (speedLevel > 2) {
            // Each level past 2 adds 0.13: level 3 gives 1.02 and level 4 gives 1.15.
            maxNormalWebSpeed = 0.89 + (speedLevel - 2) * 0.13;
        }

        int jumpLevel = getPotionLevel(player, PotionEffectType.JUMP);
        if (jumpLevel > 0) {
            maxNormalWebSpeed += 0.04;
        }

        if (horizontalDistance > maxNormalWebSpeed) {
            suspiciousTicks++;
            consecutiveFastTicks++;
            
            if (suspiciousTicks > 5 && webTicks > 8) {
                fail("NoWeb A1: Too fast in cobweb (speed: " + String.format("%.4f", horizontalDistance) + 
                     ", limit: " + String.format("%.4f", maxNormalWebSpeed) + 
                     ", ticks: " + suspiciousTicks + ")");
            }
        } else {
            // A slow tick ends A2's run at once but lowers A1's count by only one.
            consecutiveFastTicks = 0;
            if (suspiciousTicks > 0) {
                suspiciousTicks--;
            }
        }
    }

    /**
     * A2 fails from the 13th consecutive fast tick onward, on every tick, until a slow tick or a
     * reset.
     */
    private void checkConsistentSpeed(double horizontalDistance) {
        if (consecutiveFastTicks > 12) {
            fail("NoWeb A2: Consistently too fast in cobweb (consecutive: " + consecutiveFastTicks + 
                 ", speed: " + String.format("%.4f", horizontalDistance) + ")");
        }
    }

    private void checkSpeedChange(double horizontalDistance) {
        // A zero previous distance means a fresh visit or a standstill, so the ratio is skipped
        // and no division by zero happens.
        if (lastHorizontalDistance > 0 && webTicks > 3) {
            double speedRatio = horizontalDistance / lastHorizontalDistance;
            
            // Example: previous 0.05 and current 0.2 give a ratio of 4.0, and 0.2 is over 0.1, so
            // it fails. The 0.1 floor ignores jumps between tiny speeds.
            if (speedRatio > 3.0 && horizontalDistance > 0.1) {
                fail("NoWeb A3: Sudden speed increase in cobweb (ratio: " + String.format("%.2f", speedRatio) + 
                     ", current: " + String.format("%.4f", horizontalDistance) + 
                     ", previous: " + String.format("%.4f", lastHorizontalDistance) + ")");
            }
        }
    }

    /**
     * A4 tracks the peak speed of this web visit from its second web tick, as the first may still
     * carry the speed the player came in with. After 15 web ticks, a peak over the limit fails on
     * every tick until a reset. The base limit of 0.20 is lower than A1's 0.66.
     */
    private void checkWebSpeedComparison(double horizontalDistance) {
        Player player = data.getPlayer();
        
        if (webTicks > 1 && horizontalDistance > maxWebSpeed) {
            maxWebSpeed = horizontalDistance;
        }
        
        double maxAllowedSpeed = 0.20;
        
        int speedLevel = getPotionLevel(player, PotionEffectType.SPEED);
        if (speedLevel == 1) {
            maxAllowedSpeed = 0.76;
        } else if (speedLevel == 2) {
            maxAllowedSpeed = 0.89;
        } else if (speedLevel > 2) {
            maxAllowedSpeed = 0.89 + (speedLevel - 2) * 0.13;
        }
        
        int jumpLevel = getPotionLevel(player, PotionEffectType.JUMP);
        if (jumpLevel > 0) {
            // Jump adds 0.05 here, against 0.04 in A1.
            maxAllowedSpeed += 0.05;
        }
        
        if (webTicks > 15 && maxWebSpeed > maxAllowedSpeed) {
            fail("NoWeb A4: Maximum web speed exceeded (max: " + String.format("%.4f", maxWebSpeed) + 
                 ", limit: " + String.format("%.4f", maxAllowedSpeed) + 
                 ", web ticks: " + webTicks + ")");
        }
    }
    
    
    /**
     * Returns amplifier plus one, so amplifier 0 is level 1. It returns 0 when the effect is
     * absent and uses the first matching effect found.
     */
    private int getPotionLevel(Player player, PotionEffectType effectType) {
        for (PotionEffect effect : player.getActivePotionEffects()) {
            if (effect.getType().equals(effectType)) {
                return effect.getAmplifier() + 1;
            }
        }
        return 0;
    }

    /**
     * Checks the foot and head blocks, then a 3 by 3 grid at offsets -0.3, 0 and 0.3 on X and Z at
     * both heights. This catches webs in neighbouring blocks that the player reaches into. For
     * example, x = 10.8 samples 10.5, 10.8 and 11.1, which are blocks 10, 10 and 11.
     */
    private boolean isInCobweb(Player player) {
        Block block = player.getLocation().getBlock();
        if (block.getType() == Material.WEB) {
            return true;
        }
        
        Block blockAbove = player.getLocation().clone().add(0, 1, 0).getBlock();
        if (blockAbove.getType() == Material.WEB) {
            return true;
        }
        
        double x = player.getLocation().getX();
        double z = player.getLocation().getZ();
        int y = player.getLocation().getBlockY();
        
        // -0.3 + 0.3 gives exactly 0.0 and then 0.3. The next step, 0.6, ends the loop, so there
        // are exactly three offsets per axis.
        for (double dx = -0.3; dx <= 0.3; dx += 0.3) {
            for (double dz = -0.3; dz <= 0.3; dz += 0.3) {
                Block checkBlock = player.getWorld().getBlockAt(
                    (int) Math.floor(x + dx), 
                    y, 
                    (int) Math.floor(z + dz)
                );
                
                if (checkBlock.getType() == Material.WEB) {
                    return true;
                }
                
                Block checkBlockAbove = player.getWorld().getBlockAt(
                    (int) Math.floor(x + dx), 
                    y + 1, 
                    (int) Math.floor(z + dz)
                );
                
                if (checkBlockAbove.getType() == Material.WEB) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Leaves wasInWeb and the motion fields unchanged.
     */
    private void resetCounters() {
        webTicks = 0;
        suspiciousTicks = 0;
        consecutiveFastTicks = 0;
        lastHorizontalDistance = 0;
        maxWebSpeed = 0;
    }
}
