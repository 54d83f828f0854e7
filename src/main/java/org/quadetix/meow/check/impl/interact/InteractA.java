/*
 * Flags a player who attacks an entity while the shared action tracker says they are placing a
 * block. Only use-entity packets are examined; every other packet passes through handle untouched.
 * Each offending packet calls fail() once, with no buffer or threshold.
 */
package org.quadetix.meow.check.impl.interact;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientUseEntity;

import cc.ghast.packet.wrapper.mc.PlayerEnums;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientUseEntity;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;

/**
 * @checkType Place
 */
@CheckManifest(
        name = "Interact",
        type = "Place",
        description = "Checks for hitting whilst placing."
)
public final class InteractA extends Check implements PacketCheck {

    public InteractA(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(GPacket packet) {
        if (packet instanceof PacketPlayClientUseEntity) {
            final GPacketPlayClientUseEntity wrapper = (GPacketPlayClientUseEntity) packet;
            // The placing state is whatever the player's action tracker recorded before this
            // packet arrived.
            final boolean place = data.getActionTracker().isPlacing();
            // Interact and interact-at use types never match, so only attacks count.
            final boolean attack = wrapper.getType() == PlayerEnums.UseType.ATTACK;
            if (place && attack) {
                fail();
            }
        }
    }

}
