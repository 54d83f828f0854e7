/*
 * Records each rotation's absolute yaw and pitch change, then, on an attack packet whose entity
 * resolves, fails if the last pitch is above 90 or the last yaw change is above 180. The rotation
 * and packet handlers share lastPitch and deltaYaw, so each attack is judged against the rotation
 * update handled before it. Teleport and vehicle exemptions skip all packet handling, including
 * the arm-animation flag.
 */
package org.quadetix.meow.check.impl.aura;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientArmAnimation;

import cc.ghast.packet.wrapper.mc.PlayerEnums;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientUseEntity;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.check.type.RotationCheck;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.exempt.ExemptType;
import org.quadetix.meow.update.RotationUpdate;

@CheckManifest(
        name = "Aura",
        type = "Rotations",
        description = "Checks for invalid rotations during attack",
        threshold = 1
)
public class AuraD extends Check implements RotationCheck, PacketCheck {

    private boolean swung;
    private float lastPitch, lastYaw;
    private float deltaPitch, deltaYaw;

    public AuraD(PlayerData data) {super(data);
    }

    @Override
    public void handle(RotationUpdate update) {

        // Plain difference with no wrapping: lastYaw 170 and yaw 370 give 200, which would fail on
        // the next attack; the first update compares against 0.
        deltaYaw = Math.abs(update.getYaw() - lastYaw);
        deltaPitch = Math.abs(update.getPitch() - lastPitch);

        // Stored after the deltas so the next update is measured against this one.
        lastYaw = update.getYaw();
        lastPitch = update.getPitch();
    }

    @Override
    public void handle(GPacket packet) {
        if (isExempt(ExemptType.TELEPORT, ExemptType.VEHICLE))
            return;

        if (packet instanceof GPacketPlayClientUseEntity) {
            GPacketPlayClientUseEntity use = (GPacketPlayClientUseEntity) packet;

            if (use.getType() == PlayerEnums.UseType.ATTACK && use.getEntity() != null) {

                // Pitch is compared signed, so only values above 90 fail here; each return keeps
                // one attack from failing twice.
                if (lastPitch > 90) {
                    fail("Unnatural pitch during attack: " + lastPitch);
                    return;
                }

                if (deltaYaw > 180) {
                    fail("Yaw change too large during attack: " + deltaYaw);
                    return;
                }
            }
        }

        if (packet instanceof PacketPlayClientArmAnimation) {
            swung = true;
        }
    }
}
