/*
 * Fails whenever an attack use-entity packet arrives while the server-side player reports
 * blocking; each flying packet sets the attacks counter shown in the failure message back to 0.
 */
package org.quadetix.meow.check.impl.aura;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientFlying;
import ac.artemis.packet.wrapper.client.PacketPlayClientUseEntity;

import cc.ghast.packet.wrapper.mc.PlayerEnums;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientUseEntity;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;

@CheckManifest(name = "AutoBlock", type = "Sword", description = "Detects autoblock hitting")
public final class AutoBlock extends Check implements PacketCheck {

    private boolean eating;
    private int eatStartTick = -1;
    private int tickCounter = 0;

    public AutoBlock(PlayerData data) {
        super(data);
    }

    private void debug(String message) {
    }

    private int lastAttackTick = -20;
    private int lastTarget, attacks;

    @Override
    public void handle(GPacket packet) {
        if (packet instanceof PacketPlayClientUseEntity) {
            GPacketPlayClientUseEntity wrapper = (GPacketPlayClientUseEntity) packet;

            // Blocking is read from the server's player object when the packet is handled, not
            // from the packet, so the result follows the server's view of the block state at that
            // moment.
            if (player.isBlocking() && wrapper.getType() == PlayerEnums.UseType.ATTACK)
                fail("A: %s", attacks);

        } else if (packet instanceof PacketPlayClientFlying) {
            attacks = 0;
        }
    }
}
