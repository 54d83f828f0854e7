/*
 * PlayerData.handle passes each packet here after updating its trackers, unless the check is
 * disabled.
 */
package org.quadetix.meow.check.type;

import ac.artemis.packet.spigot.wrappers.GPacket;

/**
 * Receives every client packet of its player.
 */
public interface PacketCheck {
    void handle(GPacket packet);
}
