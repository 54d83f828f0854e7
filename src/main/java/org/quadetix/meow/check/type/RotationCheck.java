/*
 * The deltas come from the rotation tracker, which has already handled this packet.
 */
package org.quadetix.meow.check.type;

import org.quadetix.meow.update.RotationUpdate;

/**
 * Receives an update on every flying packet that carries a rotation.
 */
public interface RotationCheck {
    void handle(RotationUpdate update);
}
