/*
 * Flags rotation updates whose pitch magnitude exceeds 90, skipping them while the player is
 * exempt for teleport.
 */
package org.quadetix.meow.check.impl.protocol;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.RotationCheck;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.exempt.ExemptType;
import org.quadetix.meow.update.RotationUpdate;

/**
 * Checks for pitches over 90.
 *
 * @checkType Pitch
 */
@CheckManifest(
        name = "Protocol",
        type = "Pitch",
        description = "Detects pitch over 90."
)
public final class ProtocolA extends Check implements RotationCheck {

    public ProtocolA(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final RotationUpdate update) {
        // The exemption is tested first, so rotations set by a teleport never reach the pitch
        // test.
        if (isExempt(ExemptType.TELEPORT)) return;

        // The absolute value tests both ends at once: -95 becomes 95 and fails, while exactly 90
        // passes.
        final float pitch = Math.abs(update.getPitch());
        if (pitch > 90f) {
            fail("p: " + pitch);
        }
    }

}
