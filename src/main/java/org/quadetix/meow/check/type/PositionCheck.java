/*
 * PlayerData.handle builds the update from the position tracker after every tracker has handled
 * the packet.
 */
package org.quadetix.meow.check.type;

import org.quadetix.meow.update.PositionUpdate;

/**
 * Receives an update on every flying packet, with or without a position.
 */
public interface PositionCheck {
    void handle(PositionUpdate update);
}
