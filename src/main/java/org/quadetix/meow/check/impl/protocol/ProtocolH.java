/*
 * Flags a keep-alive response whose id equals the one received just before it. Only keep-alive
 * packets read or change the single stored id. It starts at -1, so the first response can match
 * only if its own id is -1.
 */
package org.quadetix.meow.check.impl.protocol;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientKeepAlive;

import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientKeepAlive;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;

/**
 * Checks for repeating packet ids in KeepAlive.
 *
 * @checkType Duplicate
 */
@CheckManifest(
        name = "Protocol",
        type = "Duplicate",
        description = "Checks for duplicated packet ids"
)
public class ProtocolH extends Check implements PacketCheck {

    /**
     * Id of the previous keep-alive response, replaced after every keep-alive whether or not it
     * failed.
     */
    private long lastId = -1L;

    public ProtocolH(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final GPacket packet) {
        if (packet instanceof PacketPlayClientKeepAlive) {
            final GPacketPlayClientKeepAlive wrapper = (GPacketPlayClientKeepAlive) packet;

            final long id = wrapper.getId();
            if (id == lastId) {
                fail("id=" + id + ", last=" + lastId);
            }
            // Storing after the comparison means ids 5, 5, 5 fail twice, once for each repeat.
            lastId = id;
        }
    }

}
