/*
 * Flags a player whose horizontal move on the first flying packet after a knockback covers under
 * 60% of that knockback's horizontal size. PlayerData updates the velocity and position trackers
 * before it calls handle, so getTicksSinceVelocity() is 1 on exactly the first flying packet after
 * the server's velocity. Each failing update grows the buffer, and fail is called only once the
 * buffer passes 1. A passing or exempt update takes 0.25 off the buffer.
 */
package org.quadetix.meow.check.impl.velocity;

import org.bukkit.util.Vector;
import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PositionCheck;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.exempt.ExemptType;
import org.quadetix.meow.update.PositionUpdate;
import org.quadetix.meow.util.math.MathUtil;

@CheckManifest(name = "Velocity", type = "Horizontal", description = "Detects taking less horizontal knockback than given.")
public final class VelocityB extends Check implements PositionCheck {

    public VelocityB(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final PositionUpdate update) {
        // Without a position the deltas are 0, so such a packet would always fail.
        if (data.getVelocityTracker().getTicksSinceVelocity() != 1 || !update.isPosition()) return;

        final Vector velocity = data.getVelocityTracker().getVelocity();
        final double horizontal = MathUtil.hypot(velocity.getX(), velocity.getZ());
        // Skipping knockback of 0.2 or less also keeps the divisor below well away from 0.
        if (horizontal <= 0.2) return;

        final double deltaXZ = data.getPositionTracker().getDeltaXZ();
        // A jump from the ground on this update replaces the knockback's y, and a sprint jump
        // towards the attacker can take 0.2 off the knockback.
        final boolean jumped = data.getPositionTracker().isLastOnGround()
                && update.getDeltaY() > Math.max(0.0, velocity.getY());
        // Example: knockback 0.4 and deltaXZ 0.2 give a ratio of 0.5, which fails; with a jump,
        // (0.2 + 0.2) / 0.4 = 1.0, which passes.
        final double ratio = (deltaXZ + (jumped ? 0.2 : 0.0)) / horizontal;
        final boolean exempt = isExempt(ExemptType.UNDER_BLOCK, ExemptType.LIQUID, ExemptType.WEB,
                ExemptType.CLIMBABLE, ExemptType.VEHICLE, ExemptType.FLIGHT, ExemptType.TELEPORT,
                ExemptType.WALL);

        if (ratio < 0.6 && !exempt) {
            // The buffer must pass 1 before fail is called, so one failing update alone does not
            // flag.
            if (buffer.increase() > 1) {
                fail("r: %s, xz: %s, v: %s", ratio, deltaXZ, horizontal);
            }
        } else {
            buffer.decreaseBy(0.25);
        }
    }
}
