/*
 * Checks vertical movement on each position update by predicting this tick's vertical delta from
 * earlier ones under gravity: subtract 0.08, then multiply by 0.98. Two predictions are tried and
 * the one closest to the real delta is kept. A gap larger than the threshold, while the player is
 * off the ground on both this tick and the last and no exemption applies, raises a buffer, and the
 * check fails once that buffer passes 2.0. The two slime fields carry bounce state from one update
 * to the next. They are refreshed before the exemption is worked out.
 */
package org.quadetix.meow.check.impl.flight;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PositionCheck;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.exempt.ExemptType;
import org.quadetix.meow.update.PositionUpdate;

@CheckManifest(name = "Flight", type = "Vertical", description = "Detects for vertical movement modifications.")
public final class FlightA extends Check implements PositionCheck {

    private long lastSlimeBounceTime = 0;
    private static final long SLIME_EXEMPT_TIME = 3000;

    private static final double SLIME_BOUNCE_THRESHOLD = 0.8;
    private boolean isSlimeBouncing = false;

    public FlightA(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(PositionUpdate update) {
        // True only on the first tick after velocity was recorded, when the tracker reports
        // exactly 1 tick since velocity.
        final boolean velocity = this.data.getVelocityTracker().getTicksSinceVelocity() == 1;
        final boolean lastVelocity = this.data.getVelocityTracker().isLastTickVelocity();

        final boolean ground = this.data.getPositionTracker().isOnGround();
        final boolean lastGround = this.data.getPositionTracker().isLastOnGround();

        final double lastLastDeltaY = this.data.getPositionTracker().getLastLastDeltaY();
        final double deltaY = this.data.getPositionTracker().getDeltaY();

        long currentTime = System.currentTimeMillis();
        boolean nearSlimeBlock = checkSlimeBlocksNearby();

        // Runs before slimeExempt is computed, so a bounce that starts on this tick already
        // exempts it.
        updateSlimeBounceState(deltaY, nearSlimeBlock, currentTime);

        // A bounce keeps the check exempt for 3000 ms after lastSlimeBounceTime. Because that
        // field starts at 0, there is no exemption until a bounce has actually been recorded.
        boolean slimeExempt = isSlimeBouncing ||
                (currentTime - lastSlimeBounceTime <= SLIME_EXEMPT_TIME) ||
                (nearSlimeBlock && Math.abs(deltaY) > SLIME_BOUNCE_THRESHOLD);

        double motionY = 0.0;
        double dist = Double.MAX_VALUE;

        // The false pass carries on from the last delta. The true pass starts from a fixed value.
        // Whichever lands closer to deltaY wins.
        for (boolean last : new boolean[]{false, true}) {
            double lastDeltaY = this.data.getPositionTracker().getLastDeltaY();

            if (!this.data.getPositionTracker().isLastPosition()) {
                // With no last position, the previous delta is rebuilt from the one two ticks
                // back. For example, 0.42 gives (0.42 - 0.08) * 0.98, roughly 0.3332.
                lastDeltaY = (lastLastDeltaY - 0.08) * 0.98F;

                if (lastVelocity) {
                    lastDeltaY = this.data.getVelocityTracker().getLastVelocity().getY();
                }

                if (Math.abs(lastDeltaY) < 0.005) {
                    lastDeltaY = 0.0;
                }
            }

            double predictedMotionY = lastDeltaY - 0.08;

            if (last) {
                if (this.data.getPositionTracker().getLastY() > 0.0) {
                    // After the 0.98 factor this becomes -0.098 when lastY is above 0, and 0
                    // otherwise.
                    predictedMotionY = -0.1;
                } else {
                    predictedMotionY = 0.0;
                }
            }

            predictedMotionY *= 0.98F;

            // Recorded velocity replaces both candidates, so on that tick both passes predict the
            // same value.
            if (velocity) {
                predictedMotionY = this.data.getVelocityTracker().getVelocity().getY();
            }

            if (Math.abs(predictedMotionY) < 0.005) {
                predictedMotionY = 0.0;
            }

            // Only a strictly smaller gap replaces the best one. On a tie, the false pass's
            // prediction is kept.
            final double current = Math.abs(predictedMotionY - deltaY);
            if (current < dist) {
                dist = current;
                motionY = predictedMotionY;
            }
        }

        // Under SLOW, a gap of up to 0.03 is tolerated. Otherwise, almost any mismatch above
        // 0.000001 counts.
        double threshold = (isExempt(ExemptType.SLOW) ? 0.03 : 0.000001);

        // Near slime or while bouncing, the threshold is raised to at least 2.0.
        if (nearSlimeBlock || isSlimeBouncing) {
            threshold = Math.max(threshold, 2.0);
        }

        final boolean invalid = dist > threshold && !ground && !lastGround;
        final boolean exempt = isExempt(
                ExemptType.CLIMBABLE, ExemptType.PISTON, ExemptType.SLIME,
                ExemptType.VEHICLE, ExemptType.FLIGHT, ExemptType.TELEPORT,
                ExemptType.UNDER_BLOCK, ExemptType.WEB, ExemptType.LIQUID,
                ExemptType.TELEPORTED_RECENTLY
        ) || slimeExempt;

        if (invalid && !exempt) {
            // Each clean tick removes only 0.01, so one failing tick takes 100 clean ticks to
            // cancel.
            if (this.buffer.increase() > 2.0) {
                fail("oY: %s", Math.abs(deltaY - motionY));
            }
        } else {
            this.buffer.decreaseBy(0.01);
        }
    }

    /**
     * Scans a 3x3 column around the feet, from two blocks below up to the feet level: 27 blocks.
     * It returns at the first slime block found.
     */
    private boolean checkSlimeBlocksNearby() {
        Location loc = this.data.getPlayer().getLocation();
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
     * The bounce start time is stored only on entry, so staying near slime does not extend it. A
     * bounce ends when the player is nearly still on the ground, or 1500 ms after it started.
     */
    private void updateSlimeBounceState(double deltaY, boolean nearSlimeBlock, long currentTime) {
        if (nearSlimeBlock && Math.abs(deltaY) > SLIME_BOUNCE_THRESHOLD) {
            if (!isSlimeBouncing) {
                isSlimeBouncing = true;
                lastSlimeBounceTime = currentTime;
            }
        } else if (isSlimeBouncing) {
            if (Math.abs(deltaY) < 0.1 && data.getPlayer().isOnGround()) {
                isSlimeBouncing = false;
            } else if (currentTime - lastSlimeBounceTime > 1500) {
                isSlimeBouncing = false;
            }
        }
    }
}
