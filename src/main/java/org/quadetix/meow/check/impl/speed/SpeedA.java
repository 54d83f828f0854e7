/*
 * Flags horizontal moves larger than a prediction: the previous tick's carried motion plus one
 * tick of acceleration allowance. The allowance depends on ground state, block slipperiness and
 * the player's speed attribute. After comparing, the method stores this tick's movement times
 * friction in motionX and motionZ. That carried motion is the only state passed between ticks, and
 * a fresh velocity can replace it. Invalid ticks build a buffer that fails past 8, and valid ticks
 * drain it slowly.
 */
package org.quadetix.meow.check.impl.speed;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PositionCheck;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.exempt.ExemptType;
import org.quadetix.meow.update.PositionUpdate;
import org.quadetix.meow.util.math.MathUtil;
import org.quadetix.meow.util.player.PlayerUtil;

@CheckManifest(name = "Speed", type = "Normal", description = "Detects speed modifications.")
public final class SpeedA extends Check implements PositionCheck {

    private double motionX, motionZ;

    public SpeedA(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(PositionUpdate update) {
        boolean onGround = data.getPositionTracker().isOnGround();
        boolean lastOnGround = data.getPositionTracker().isLastOnGround();
        double deltaX = data.getPositionTracker().getDeltaX();
        double deltaY = data.getPositionTracker().getDeltaY();
        double deltaZ = data.getPositionTracker().getDeltaZ();
        double deltaXZ = data.getPositionTracker().getDeltaXZ();

        // Calculate friction
        float friction = 0.91f;
        // Friction is 0.91 in the air; on ground it is multiplied by the slipperiness of the block
        // left last tick.
        if (lastOnGround) {
            friction *= data.getPositionTracker().getSlipperiness();
        }

        double movementSpeed = PlayerUtil.getAttributeSpeed(data, true);
        double frictionSpeed;

        if (lastOnGround) {
            // With slipperiness 0.6, friction is 0.546 and its cube is about 0.16277, so the
            // factor is about 1. Slipperier blocks give more friction and a smaller factor.
            frictionSpeed = 0.16277136F / (friction * friction * friction);
            movementSpeed *= frictionSpeed;

            // Leaving the ground with a non-negative deltaY adds 0.2 for the jump's horizontal
            // boost.
            if (!onGround && deltaY >= 0) {
                movementSpeed += 0.2;
            }
        } else {
            // Airborne ticks get a flat allowance of 0.026.
            movementSpeed = 0.026f;
        }

        // Use the received velocity as the expected motion on the first tick after it
        if (data.getVelocityTracker().getTicksSinceVelocity() == 1) {
            motionX = data.getVelocityTracker().getVelocity().getX();
            motionZ = data.getVelocityTracker().getVelocity().getZ();
        }

        // Acceleration is the excess over the carried motion, measured in allowances. Example:
        // deltaXZ 0.5, carried 0.25 and allowance 0.2 give 1.25, which is invalid.
        double acceleration = (deltaXZ - MathUtil.hypot(motionX, motionZ)) / movementSpeed;
        boolean invalid = acceleration > 1.000001 && deltaXZ > 0.2;

        boolean exempt = isExempt(ExemptType.TELEPORTED_RECENTLY, ExemptType.PISTON,
                ExemptType.EXPLOSION, ExemptType.FLIGHT, ExemptType.CHUNK,
                ExemptType.SLOW, ExemptType.VEHICLE, ExemptType.LIQUID);

        if (invalid && !exempt) {
            boolean certain = data.getVelocityTracker().getTicksSinceVelocity() > 2;
            // The increment is the acceleration clamped between 2.5 and 8, or 10 when more than
            // two ticks have passed since velocity.
            double increment = Math.min(certain ? 10 : 8, Math.max(2.5, acceleration));

            if (buffer.increaseBy(increment) > 8) {
                fail("a: " + acceleration);
            }
        } else {
            buffer.decreaseBy(0.02);
        }

        // Becomes the expected carried motion on the next tick; components below 0.005 are zeroed.
        motionX = deltaX * friction;
        motionZ = deltaZ * friction;

        if (Math.abs(motionX) < 0.005) {
            motionX = 0.0;
        }
        if (Math.abs(motionZ) < 0.005) {
            motionZ = 0.0;
        }
    }
}
