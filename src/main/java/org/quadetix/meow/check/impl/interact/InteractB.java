/*
 * Flags block placements whose cursor point on the clicked face lies outside the unit cube. Only
 * block-place packets are examined, and a single out-of-range component is enough to call fail().
 */
package org.quadetix.meow.check.impl.interact;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientBlockPlace;

import cc.ghast.packet.wrapper.bukkit.Vector3D;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientBlockPlace;

import java.util.stream.Stream;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;

@CheckManifest(
        name = "Interact",
        type = "Invalid block",
        description = "Detects invalid block placements."
)
public class InteractB extends Check implements PacketCheck {

    public InteractB(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(GPacket packet) {
        if (packet instanceof PacketPlayClientBlockPlace) {
            final GPacketPlayClientBlockPlace wrapper = (GPacketPlayClientBlockPlace) packet;
            // The cursor vector holds the clicked point as three components that are each expected
            // to lie between 0 and 1.
            final Vector3D cursor = wrapper.getVector();

            final float x = cursor.getX(),
                    y = cursor.getY(),
                    z = cursor.getZ();

            // Both bounds are allowed, so 0 and 1 pass: a cursor of (0.5, 1.0, 0.0) is accepted,
            // while (0.5, 1.2, 0.3) fails on y.
            if (Stream.of(x, y, z).anyMatch(v -> v > 1f || v < 0f)) {
                fail();
            }
        }
    }

}
