/*
 * Flags rotations whose larger tracker divisor falls below 0.0078125 while both yaw and pitch
 * deltas are at least 1. Each hit adds 0.3 and each miss removes 0.1, so from zero at least 27
 * straight hits are needed to pass 8 (26 give only 7.8).
 */
package org.quadetix.meow.check.impl.aim;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.RotationCheck;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.exempt.ExemptType;
import org.quadetix.meow.update.RotationUpdate;

@CheckManifest(name = "Aim", type = "Rotation", description = "Detects rotations without a constant.")
public final class AimB extends Check implements RotationCheck {
    public AimB(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(RotationUpdate update) {
        if (isExempt(ExemptType.AIM)) return;

        final float deltaYaw = update.getDeltaYaw();
        final float deltaPitch = update.getDeltaPitch();

        // Returning here leaves the buffer untouched, so small movements neither raise nor decay
        // it.
        if (deltaYaw < 1 || deltaPitch < 1) return;

        final float divisorX = data.getRotationTracker().getDivisorX();
        final float divisorY = data.getRotationTracker().getDivisorY();

        final float divisorMax = Math.max(divisorX, divisorY);

        if (divisorMax < 0.0078125f) {
            if (buffer.increaseBy(0.3) > 8)
                fail("dM: " + divisorMax);
        } else {
            buffer.decreaseBy(0.1);
        }
    }
}
