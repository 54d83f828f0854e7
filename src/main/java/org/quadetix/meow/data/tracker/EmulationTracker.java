/*
 * Runs from PlayerData only for flying packets with a position, after the position and rotation
 * trackers have handled them. handle tries every input combination (forward, strafe, sprint and
 * jump, with jumps skipped in the air) from the motion carried over from the previous position. It
 * keeps the smallest horizontal miss in distance, then carries the actual move times friction into
 * the next call. So distance only means something when consecutive calls see consecutive
 * positions.
 */
package org.quadetix.meow.data.tracker;

import lombok.AccessLevel;
import lombok.Getter;

import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.util.math.MathUtil;
import org.quadetix.meow.util.player.PlayerUtil;

/**
 * Replays a vanilla 1.8 client's horizontal movement: after each position, the distance between
 * the actual move and the nearest move that any input (forward, strafe, sprint, jump) could have
 * made from last tick's motion.
 */
@Getter
public final class EmulationTracker {
    /**
     * One full turn is spread over 65536 entries, which sin and cos below index.
     */
    private static final float[] SIN_TABLE = new float[65536];
    private static final boolean[] BOTH = {false, true};

    static {
        for (int i = 0; i < SIN_TABLE.length; i++) SIN_TABLE[i] = (float) Math.sin(i * Math.PI * 2.0 / 65536.0);
    }

    @Getter(AccessLevel.NONE)
    private final PlayerData data;
    @Getter(AccessLevel.NONE)
    private double motionX, motionZ;
    private double distance;

    public EmulationTracker(PlayerData data) {
        this.data = data;
    }

    public void handle() {
        final PositionTracker position = data.getPositionTracker();
        // Friction and jumping depend on lastOnGround, the ground state the move started from.
        final boolean ground = position.isLastOnGround();
        final boolean sneaking = data.getPlayer().isSneaking();
        // Example: normal ground gives 0.6 * 0.91 = 0.546, ice gives 0.98 * 0.91 ≈ 0.892, and air
        // gives 0.91.
        final float friction = ground ? position.getSlipperiness() * 0.91F : 0.91F;
        final float yaw = data.getRotationTracker().getYaw();

        // The distance is reset so the minimum below covers only this move's combinations.
        distance = Double.MAX_VALUE;
        for (int forward = -1; forward <= 1; forward++) {
            for (int strafe = -1; strafe <= 1; strafe++) {
                for (boolean sprinting : BOTH) {
                    for (boolean jumping : BOTH) {
                        if (jumping && !ground) continue;

                        double moveX = motionX, moveZ = motionZ;
                        // A sprint jump adds 0.2 along the facing, and 0.017453292 turns degrees
                        // into radians; at yaw 0, sin is 0 and cos is 1, so only moveZ gains 0.2.
                        if (jumping && sprinting) {
                            final float radians = yaw * 0.017453292F;
                            moveX -= sin(radians) * 0.2F;
                            moveZ += cos(radians) * 0.2F;
                        }

                        // Example: on normal ground friction cubed is about 0.1628, so the factor
                        // is about 1 and acceleration is about the attribute speed (0.1 walking,
                        // 0.13 sprinting). On ice it is 0.1628 / 0.709 ≈ 0.23 of that speed. In
                        // the air it is 0.02, or 0.026 sprinting.
                        final float acceleration = ground
                                ? (float) PlayerUtil.getAttributeSpeed(data, sprinting) * (0.16277136F / (friction * friction * friction))
                                : sprinting ? (float) (0.02F + 0.02F * 0.3D) : 0.02F;
                        float moveForward = sneaking ? (float) (forward * 0.3D) : forward;
                        float moveStrafe = sneaking ? (float) (strafe * 0.3D) : strafe;
                        moveForward *= 0.98F;
                        moveStrafe *= 0.98F;

                        // A diagonal input gives 2 * 0.98² ≈ 1.92, whose root 1.386 divides the
                        // acceleration. Sneaking inputs below length 1 are not scaled up, because
                        // of the max with 1. No input (length below 1.0E-4) adds nothing.
                        float length = moveStrafe * moveStrafe + moveForward * moveForward;
                        if (length >= 1.0E-4F) {
                            length = acceleration / Math.max(1.0F, (float) Math.sqrt(length));
                            moveStrafe *= length;
                            moveForward *= length;
                            final float sin = sin(yaw * (float) Math.PI / 180.0F);
                            final float cos = cos(yaw * (float) Math.PI / 180.0F);
                            moveX += moveStrafe * cos - moveForward * sin;
                            moveZ += moveForward * cos + moveStrafe * sin;
                        }

                        distance = Math.min(distance, MathUtil.hypot(position.getDeltaX() - moveX, position.getDeltaZ() - moveZ));
                    }
                }
            }
        }

        // The next call starts from the actual move times friction, not from the best emulated
        // move.
        motionX = carry(position.getDeltaX() * friction);
        motionZ = carry(position.getDeltaZ() * friction);
    }

    private static double carry(double motion) {
        // Example: 0.004 becomes 0, while -0.006 is kept.
        return Math.abs(motion) < 0.005 ? 0.0 : motion;
    }

    private static float sin(float radians) {
        // The table holds sin(i * 2π / 65536), so radians times 10430.378 gives the index; & 65535
        // wraps negative angles and whole turns into range.
        return SIN_TABLE[(int) (radians * 10430.378F) & 65535];
    }

    private static float cos(float radians) {
        // Adding 16384, a quarter of the table, shifts sine into cosine.
        return SIN_TABLE[(int) (radians * 10430.378F + 16384.0F) & 65535];
    }
}
