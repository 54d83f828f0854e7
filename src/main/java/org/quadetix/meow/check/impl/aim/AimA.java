/*
 * Flags rotation updates whose yaw and pitch are both exact multiples of the player's sensitivity
 * divided by 142, skipping updates under aim or teleport exemptions. Each exact match adds 1 to
 * the check's buffer and any other update removes 0.05, so the buffer must climb past 30 before
 * fail is called.
 */
package org.quadetix.meow.check.impl.aim;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.RotationCheck;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.exempt.ExemptType;
import org.quadetix.meow.update.RotationUpdate;

@CheckManifest(name = "Aim", type = "Yaw/Pitch", description = "Detects rotations with rounding flaws.")
public final class AimA extends Check implements RotationCheck {
    public AimA(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(RotationUpdate update) {
        if (isExempt(ExemptType.AIM, ExemptType.TELEPORT)) return;

        final float constant = data.getRotationTracker().getSensitivity() / 142.f;

        float pitch = update.getPitch();
        float yaw = update.getYaw();

        // Float % keeps the dividend's sign, so abs lets negative angles test the same as positive
        // ones.
        final float moduloPitch = Math.abs(pitch % constant);
        final float moduloYaw = Math.abs(yaw % constant);

        if (moduloPitch == 0.0 && moduloYaw == 0.0) {
            if (buffer.increase() > 30)
                fail("mP: " + moduloPitch);
        } else {
            buffer.decreaseBy(.05);
        }
    }
}
