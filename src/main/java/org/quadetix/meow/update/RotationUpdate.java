/*
 * Built by PlayerData only for packets that carry a rotation, after the rotation tracker handles
 * them.
 */
package org.quadetix.meow.update;

import lombok.Data;

/**
 * A flying packet's rotation; the deltas are absolute values.
 */
@Data
public final class RotationUpdate {
    private final float yaw, pitch;
    private final float deltaYaw, deltaPitch;
}
