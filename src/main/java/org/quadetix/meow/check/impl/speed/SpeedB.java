/*
 * Flags position updates whose emulation distance, the value getDistance reports, exceeds a
 * tolerance. The tolerance is 1.0E-14, or 0.03 per delayed flying tick under the SLOW exemption.
 * Invalid, non-exempt ticks raise a buffer that fails past 20; other ticks lower it by 0.25.
 */
package org.quadetix.meow.check.impl.speed;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PositionCheck;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.exempt.ExemptType;
import org.quadetix.meow.update.PositionUpdate;

@CheckManifest(name = "Speed", type = "Horizontal", description = "Checks for horizontal movement modifications.")
public final class SpeedB extends Check implements PositionCheck {

    public SpeedB(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(PositionUpdate update) {
        // Updates without a position carry no movement to compare.
        if (!update.isPosition())
            return;

        double smallest = data.getEmulationTracker().getDistance();
        double compensation = 0.03 * data.getPositionTracker().getDelayedFlyingTicks();
        // Example: SLOW with 2 delayed flying ticks allows 0.06. SLOW with no delayed ticks allows
        // 0.
        double max = data.getExemptTracker().isExempt(ExemptType.SLOW) ? compensation : 1.0E-14;

        boolean invalid = smallest > max;
        boolean exempt = isExempt(ExemptType.JOIN, ExemptType.TELEPORTED_RECENTLY,
                ExemptType.PISTON, ExemptType.FLIGHT, ExemptType.LIQUID,
                ExemptType.SLIME, ExemptType.VEHICLE, ExemptType.CHUNK, ExemptType.CLIMBABLE, ExemptType.SOUL_SAND,
                ExemptType.WEB, ExemptType.ICE, ExemptType.WALL, ExemptType.STEP, ExemptType.SNEAK_EDGE);

        if (invalid && !exempt) {
            if (buffer.increase() > 20) {
                fail("o: " + smallest + " m: " + max);
            }
        } else {
            buffer.decreaseBy(0.25);
        }
    }
}
