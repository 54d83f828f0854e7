/*
 * Counts upward movements that look like repeated jumps within a rolling 1000 ms window and fails
 * once four or more are stored. Before detection, handle drops large falls and prunes old
 * timestamps. It also updates the slime-bounce state and skips ticks near low ceilings or slime.
 * detectYPortJump then applies thresholds scaled by jump boost and by a low block underfoot, and
 * repeats the slime and ceiling tests. The state carried between ticks is the timestamp list, the
 * slime-bounce fields and wasOnGround. Time uses wall-clock milliseconds, not ticks.
 */
package org.quadetix.meow.check.impl.speed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PositionCheck;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.exempt.ExemptType;
import org.quadetix.meow.update.PositionUpdate;

@CheckManifest(name = "Speed", type = "Y-Port", description = "Detects Y-port modifications.")
public final class SpeedC extends Check implements PositionCheck {

    private double motionX, motionZ;
    /**
     * Start of the current slime-bounce run; every tick is skipped for 3000 ms after it. Its
     * initial 0 lies far in the past, so there is no exemption at first.
     */
    private long lastSlimeBounceTime = 0;
    private static final long SLIME_EXEMPT_TIME = 3000;
    /**
     * Wall-clock times of detected jumps, pruned before each detection to those within the last
     * 1000 ms.
     */
    private final List<Long> jumpTimes = new ArrayList<>();
    private double lastY;
    private boolean wasOnGround;
    private boolean isSlimeBouncing = false;
    private int slimeBounceCounter = 0;

    /**
     * Compared with >=, so the fourth stored jump inside the window fails.
     */
    private static final int MAX_JUMPS_PER_SECOND = 4;
    private static final double BASE_MIN_Y_DELTA = 0.37;
    private static final long TIME_WINDOW = 1000;
    private static final double SLIME_BOUNCE_THRESHOLD = 0.8;

    public SpeedC(PlayerData data) {
        super(data);
        this.lastY = 0;
        this.wasOnGround = false;
    }

    @Override
    public void handle(PositionUpdate update) {
        // Exempt and skipped ticks return before lastY and wasOnGround are stored; deltaY is the
        // update's own, so it never spans the skipped ticks.
        if (isExempt(ExemptType.TELEPORT, ExemptType.VELOCITY, ExemptType.FLIGHT,
                ExemptType.LIQUID, ExemptType.CLIMBABLE, ExemptType.VEHICLE)) {
            return;
        }

        double currentY = update.getY();
        boolean onGround = update.isOnGround();
        double deltaY = update.getDeltaY();
        long currentTime = System.currentTimeMillis();
        float fallDistance = data.getPlayer().getFallDistance();

        // Falls of more than 2 blocks return before pruning and before wasOnGround is stored.
        if (fallDistance > 2.0) {
            return;
        }

        cleanOldJumps(currentTime);

        boolean nearSlimeBlock = checkSlimeBlocksNearby();

        updateSlimeBounceState(deltaY, nearSlimeBlock, currentTime);

        Location loc = data.getPlayer().getLocation();
        // Samples half a block below the feet and one block up, at head height.
        Block belowBlock = loc.clone().subtract(0, 0.5, 0).getBlock();
        Block above = loc.clone().add(0, 1.0, 0).getBlock();
        Material belowType = belowBlock != null ? belowBlock.getType() : Material.AIR;
        Material aboveType = above != null ? above.getType() : Material.AIR;

        boolean isLowGround = isLowBlock(belowType);
        boolean hasCeiling = isCeilingBlock(aboveType);

        // A ceiling counts if it is directly at head height or found by the wider scan.
        boolean hasLowCeiling = hasCeiling || checkLowCeilingNearby(loc);

        boolean isHeadHitJump = deltaY > 0.2 && deltaY < 0.43 && !onGround && wasOnGround &&
                isLowGround &&
                hasLowCeiling;

        // Any upward tick under a low ceiling is skipped, so head-hitting jumps are never counted.
        if (deltaY > 0.0 && hasLowCeiling) {
            return;
        }

        if (isHeadHitJump) {
            return;
        }

        // Skips while a bounce run is active, within 3000 ms of its start, or on any large
        // vertical move near slime.
        if (isSlimeBouncing || (currentTime - lastSlimeBounceTime) <= SLIME_EXEMPT_TIME
                || (nearSlimeBlock && Math.abs(deltaY) > SLIME_BOUNCE_THRESHOLD)) {
            return;
        }

        // Uses wasOnGround from the last tick that reached the end of handle.
        if (detectYPortJump(deltaY, onGround, wasOnGround)) {
            jumpTimes.add(currentTime);

            if (jumpTimes.size() >= MAX_JUMPS_PER_SECOND) {

                // Fails again on each further detection while four or more timestamps remain in
                // the window.
                handleViolation(String.format("Y-port detected: %d jumps in 1s (deltaY: %.2f)",
                        jumpTimes.size(),
                        deltaY));
            }
        }

        lastY = currentY;
        wasOnGround = onGround;

        handleHorizontalMovement(update);
    }

    /**
     * Scans a 3 by 3 area from two blocks below the feet up to foot level.
     */
    private boolean checkSlimeBlocksNearby() {
        Location loc = data.getPlayer().getLocation();

        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = -2; y <= 0; y++) {
                    Block block = loc.clone().add(x, y, z).getBlock();
                    if (block != null && block.getType() == Material.SLIME_BLOCK) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * The start time is set only on the first tick of a run, so the 1500 ms timeout counts from
     * the run's start, not from the latest bounce.
     */
    private void updateSlimeBounceState(double deltaY, boolean nearSlimeBlock, long currentTime) {
        // Обновляем состояние прыжков на слизи
        if (nearSlimeBlock && Math.abs(deltaY) > SLIME_BOUNCE_THRESHOLD) {
            if (!isSlimeBouncing) {
                isSlimeBouncing = true;
                slimeBounceCounter = 0;
                lastSlimeBounceTime = currentTime;
            }
            slimeBounceCounter++;
        } else if (isSlimeBouncing) {
            // Сбрасываем состояние при приземлении или по истечении времени с начала прыжков
            if (Math.abs(deltaY) < 0.1 && data.getPlayer().isOnGround()) {
                isSlimeBouncing = false;
                slimeBounceCounter = 0;
            } else if ((currentTime - lastSlimeBounceTime) > 1500) {
                isSlimeBouncing = false;
                slimeBounceCounter = 0;
            }
        }
    }

    /**
     * Matches any material whose name contains SLAB or STAIRS, plus the listed half-height blocks.
     */
    private boolean isLowBlock(Material mat) {
        return mat.toString().contains("SLAB") ||
                mat == Material.ENCHANTMENT_TABLE ||
                mat == Material.BED_BLOCK ||
                mat == Material.DAYLIGHT_DETECTOR ||
                mat == Material.STEP ||
                mat == Material.WOOD_STEP ||
                mat == Material.PISTON_BASE ||
                mat == Material.ENDER_PORTAL_FRAME ||
                mat == Material.FURNACE ||
                mat == Material.BED ||
                mat.toString().contains("STAIRS");
    }

    /**
     * Same set as isLowBlock, plus any solid material, with air excluded.
     */
    private boolean isCeilingBlock(Material mat) {
        return mat != Material.AIR &&
                (mat.toString().contains("SLAB") ||
                        mat == Material.ENCHANTMENT_TABLE ||
                        mat == Material.BED_BLOCK ||
                        mat == Material.DAYLIGHT_DETECTOR ||
                        mat == Material.STEP ||
                        mat == Material.WOOD_STEP ||
                        mat == Material.PISTON_BASE ||
                        mat == Material.ENDER_PORTAL_FRAME ||
                        mat == Material.FURNACE ||
                        mat == Material.BED ||
                        mat.toString().contains("STAIRS") ||
                        mat.isSolid());
    }

    /**
     * First checks offsets 1.0, 1.5 and 2.0 straight up, then offsets 1.0 and 1.5 over the
     * surrounding 3 by 3 columns. Any solid block at head height beside the player counts, so
     * walking along a wall makes this true.
     */
    private boolean checkLowCeilingNearby(Location loc) {
        for (double y = 1.0; y <= 2.0; y += 0.5) {
            Block above = loc.clone().add(0, y, 0).getBlock();
            if (above != null && isCeilingBlock(above.getType())) {
                return true;
            }
        }

        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (double y = 1.0; y <= 1.5; y += 0.5) {
                    Block block = loc.clone().add(x, y, z).getBlock();
                    if (block != null && isCeilingBlock(block.getType())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean isBoat(Material mat) {
        return mat == Material.BOAT;
    }

    private int getJumpBoostLevel() {
        for (PotionEffect effect : data.getPlayer().getActivePotionEffects()) {
            if (effect.getType().equals(PotionEffectType.JUMP)) {
                return effect.getAmplifier() + 1;
            }
        }
        return 0;
    }

    /**
     * Scales 0.37 by 1 + 0.27 per level: level 1 gives about 0.470 and level 2 about 0.570.
     */
    private double getAdjustedMinYDelta() {
        int jumpBoostLevel = getJumpBoostLevel();

        if (jumpBoostLevel == 0) {
            return BASE_MIN_Y_DELTA;
        }

        double jumpBoostMultiplier = 1.0 + (jumpBoostLevel * 0.27);
        return BASE_MIN_Y_DELTA * jumpBoostMultiplier;
    }

    /**
     * 1.25 plus 0.5 per level: level 2 allows 2.25.
     */
    private double getMaxJumpHeight() {
        int jumpBoostLevel = getJumpBoostLevel();
        double baseJumpHeight = 1.25;

        if (jumpBoostLevel == 0) {
            return baseJumpHeight;
        }

        return baseJumpHeight + (jumpBoostLevel * 0.5);
    }

    /**
     * Counts a jump when deltaY exceeds the maximum height, or when an airborne tick rises past
     * the threshold for the block underfoot. Example: on plain ground with no boost, an airborne
     * deltaY of 0.42 is above 0.37, so it counts.
     */
    private boolean detectYPortJump(double deltaY, boolean onGround, boolean wasOnGround) {
        long now = System.currentTimeMillis();
        if ((now - lastSlimeBounceTime) <= SLIME_EXEMPT_TIME ||
                isSlimeBouncing || isBouncingOnSlimeBlock(deltaY) ||
                (checkSlimeBlocksNearby() && Math.abs(deltaY) > SLIME_BOUNCE_THRESHOLD)) {
            return false;
        }

        Location loc = data.getPlayer().getLocation();

        if (checkLowCeilingNearby(loc)) {
            return false;
        }

        double adjustedMinYDelta = getAdjustedMinYDelta();
        double maxAllowedJumpHeight = getMaxJumpHeight();

        if (deltaY > maxAllowedJumpHeight) {
            return true;
        }

        boolean upwardMotion = deltaY > adjustedMinYDelta;

        Block belowBlock = loc.clone().subtract(0, 0.5, 0).getBlock();
        Material belowType = belowBlock != null ? belowBlock.getType() : Material.AIR;

        // Over a low block the threshold is 0.73, scaled by 1 + 0.2 per boost level; level 1 gives
        // 0.876.
        if (isLowBlock(belowType)) {
            double lowBlockThreshold = 0.73;

            if (getJumpBoostLevel() > 0) {
                lowBlockThreshold *= (1.0 + getJumpBoostLevel() * 0.2);
            }

            upwardMotion = deltaY > lowBlockThreshold;
        } else {
            upwardMotion = deltaY > adjustedMinYDelta;
        }

        // The first two clauses together cover every airborne tick above the threshold. The third
        // also counts large downward moves made while not on ground the previous tick.
        if ((wasOnGround && !onGround && upwardMotion) ||
                (!wasOnGround && !onGround && upwardMotion) ||
                (Math.abs(deltaY) > maxAllowedJumpHeight && !wasOnGround)) {
            return true;
        }

        return false;
    }

    private boolean isBouncingOnSlimeBlock(double deltaY) {
        Location loc = data.getPlayer().getLocation().clone().subtract(0, 0.5, 0);
        Block block = loc.getBlock();

        if (block != null && block.getType() == Material.SLIME_BLOCK &&
                Math.abs(deltaY) > SLIME_BOUNCE_THRESHOLD) {
            return true;
        }

        // Also treats a large vertical move anywhere near slime as a bounce.
        return checkSlimeBlocksNearby() && Math.abs(deltaY) > SLIME_BOUNCE_THRESHOLD;
    }

    private void cleanOldJumps(long currentTime) {
        Iterator<Long> iterator = jumpTimes.iterator();
        while (iterator.hasNext()) {
            Long jumpTime = iterator.next();
            // Timestamps exactly 1000 ms old are kept; only older ones are removed.
            if (currentTime - jumpTime > TIME_WINDOW) {
                iterator.remove();
            }
        }
    }

    private void handleHorizontalMovement(PositionUpdate update) {
        double deltaX = update.getDeltaX();
        double deltaZ = update.getDeltaZ();
        double horizontalDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);

        // Records this tick's horizontal deltas in motionX and motionZ.
        this.motionX = deltaX;
        this.motionZ = deltaZ;

        if (horizontalDistance > getMaxAllowedSpeed(update)) {
        }
    }

    private double getMaxAllowedSpeed(PositionUpdate update) {
        // The base is 0.36, and sprinting multiplies it by 1.3 to give 0.468.
        double baseSpeed = 0.36;

        if (data.getPlayer().isSprinting()) {
            baseSpeed *= 1.3;
        }

        return baseSpeed;
    }

    private void handleViolation(String details) {
        fail(details);
    }
}
