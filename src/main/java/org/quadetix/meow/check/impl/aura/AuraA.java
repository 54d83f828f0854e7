/*
 * Counts switches between attacked entity ids within one tick and fails once a second switch is
 * seen before the next flying packet resets the count. lastTarget survives that reset, so repeat
 * hits on one entity are never counted.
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

@CheckManifest(name = "Aura", type = "Multi", description = "Detects attacking multiple entities in a tick.")
public final class AuraA extends Check implements PacketCheck {

    private int lastTarget, attacks;

    public AuraA(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(GPacket packet) {
        if (packet instanceof PacketPlayClientUseEntity) {
            GPacketPlayClientUseEntity wrapper = (GPacketPlayClientUseEntity) packet;

            if (wrapper.getType() == PlayerEnums.UseType.ATTACK) {
                int target = wrapper.getEntityId();

                // new target
                if (target != lastTarget) {
                    if (++attacks > 1)
                        fail("A: %s", attacks);
                }

                // Kept across flying packets, so the first attack of a tick counts only if it
                // differs from the last target of an earlier tick.
                lastTarget = target;
            }
        } else if (packet instanceof PacketPlayClientFlying) {
            attacks = 0;
        }
    }
}
