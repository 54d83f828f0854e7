/*
 * Called by PlayerData only for flying packets that carry a rotation. handle takes absolute deltas
 * from the stored angles, then the gcd of each delta with the previous packet's delta on the same
 * axis. The sensitivity comes from the pitch divisor by inverting the formula in the comment
 * below.
 */
package org.quadetix.meow.data.tracker;

import lombok.Getter;

import org.bukkit.Location;
import org.quadetix.meow.util.math.MathUtil;

/**
 * The player's rotation, its deltas, the GCD of the last two deltas on each axis (the mouse step)
 * and the mouse sensitivity in percent that the pitch step gives.
 */
@Getter
public final class RotationTracker {
    private float yaw, pitch, deltaYaw, deltaPitch;
    private float divisorX, divisorY, sensitivity;

    public RotationTracker(Location location) {
        yaw = location.getYaw();
        pitch = location.getPitch();
    }

    public void handle(float yaw, float pitch) {
        final float lastDeltaYaw = deltaYaw, lastDeltaPitch = deltaPitch;
        deltaYaw = Math.abs(yaw - this.yaw);
        deltaPitch = Math.abs(pitch - this.pitch);
        this.yaw = yaw;
        this.pitch = pitch;

        // A delta stays in lastDelta even across packets without a rotation, because this runs
        // only when one arrives.
        divisorX = MathUtil.gcd(deltaYaw, lastDeltaYaw);
        divisorY = MathUtil.gcd(deltaPitch, lastDeltaPitch);

        // The game turns by (0.6 * sensitivity + 0.2)^3 * 1.2 degrees a mouse step.
        final double factor = Math.cbrt(divisorY / 1.2);
        // Example: divisorY 0.15 gives 0.15 / 1.2 = 0.125, whose cube root is 0.5, and (0.5 - 0.2)
        // / 0.6 * 200 = 100; a divisor of 0 gives about -66.7.
        sensitivity = (float) ((factor - 0.2) / 0.6 * 200);
    }
}
