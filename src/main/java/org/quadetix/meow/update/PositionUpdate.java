/*
 * PlayerData fills one per flying packet from the position tracker before any check runs, but
 * onGround comes straight from the packet.
 */
package org.quadetix.meow.update;

import lombok.Data;

/**
 * A flying packet's position as the position tracker sees it; the deltas are 0 without a position.
 */
@Data
public final class PositionUpdate {
    private final double x, y, z;
    private final double deltaX, deltaY, deltaZ;
    private final boolean onGround;
    private final boolean position;
}
