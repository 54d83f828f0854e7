/*
 * Counts arm-swing packets sent while the action tracker reports no placing. Every 20 flying
 * packets, it compares that count with 20 and then resets both counters. At about 20 flying
 * packets per second the count approximates clicks per second, so 21 swings in one window fails.
 */
package org.quadetix.meow.check.impl.autoclicker;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientFlying;

import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientArmAnimation;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;

@CheckManifest(name = "AutoClicker", type = "Normal", description = "Detects higher click speeds.")
public final class AutoClickerA extends Check implements PacketCheck {
    private int cps, movements;

    public AutoClickerA(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(GPacket packet) {
        if (packet instanceof PacketPlayClientFlying) {
            // Only check roughly every second
            if (++movements >= 20) {
                // Placing is checked again when the window closes, so a window that ends while
                // placing is not flagged even if the count is high.
                if (cps > 20 && !data.getActionTracker().isPlacing()) { // If the player clicked higher than 20 CPS
                    fail("C: %s", cps);
                }

                cps = 0;
                movements = 0;
            }
        } else if (packet instanceof GPacketPlayClientArmAnimation) {
            if (!data.getActionTracker().isPlacing()) {
                cps++; // Player swung their arm whilst not placing
            }
        }
    }
}
