/*
 * Flags a player whose first positioned move after a knockback of over 0.2 horizontally points
 * against it. It uses the same timing as VelocityB: tick count 1 on the velocity tracker, which
 * PlayerData updates before the checks run. There is no buffer, so one such packet calls fail.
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

@CheckManifest(name = "Velocity", type = "Direction", description = "Detects moving against the knockback just given.")
public final class VelocityC extends Check implements PositionCheck {

    public VelocityC(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final PositionUpdate update) {
        if (data.getVelocityTracker().getTicksSinceVelocity() != 1 || !update.isPosition()) return;

        final Vector velocity = data.getVelocityTracker().getVelocity();
        if (MathUtil.hypot(velocity.getX(), velocity.getZ()) <= 0.2) return;

        if (isExempt(ExemptType.UNDER_BLOCK, ExemptType.LIQUID, ExemptType.WEB, ExemptType.CLIMBABLE,
                ExemptType.VEHICLE, ExemptType.FLIGHT, ExemptType.TELEPORT, ExemptType.WALL)) return;

        // A negative dot product means the move points away from the knockback.
        final double dot = update.getDeltaX() * velocity.getX() + update.getDeltaZ() * velocity.getZ();
        // Example: velocity x 0.4, z 0 and a move with deltaX -0.1 give a dot of -0.04, which
        // fails; a purely sideways move gives 0 and passes.
        if (dot < 0.0) {
            fail("d: %s", dot);
        }
    }
}
