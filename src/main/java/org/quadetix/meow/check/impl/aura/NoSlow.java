/*
 * Flags sprinting, or horizontal movement above a speed threshold, once the player has held a
 * block for at least 20 ticks. tickCounter advances once per flying packet and is the clock for
 * block start, last damage and immunity windows; onPlayerDamage stamps the damage tick and keeps a
 * horizontal speed above 0.5 as knockback. Players allowed to fly, flying, or in creative or
 * spectator are skipped without advancing the clock. Within 80 ticks of damage, or 120 with
 * knockback stored, packets only tick the clock.
 */
package org.quadetix.meow.check.impl.aura;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientFlying;

import org.bukkit.GameMode;
import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;

@CheckManifest(name = "NoSlow", type = "Sword", description = "Detects noslow")
public final class NoSlow extends Check implements PacketCheck {

    private int lastTarget, attacks;

    private int tickCounter = 0;
    private int blockStartTick = -1;
    private int lastAttackTick = -100;
    /**
     * Zero means no stored knockback, which keeps the shorter 80-tick window.
     */
    private double lastKnockbackVelocity = 0.0;

    // Damage immunity period in ticks
    private static final int DAMAGE_IMMUNITY_TICKS = 80;
    // Longer immunity period after strong knockback
    private static final int KNOCKBACK_IMMUNITY_TICKS = 120;

    public NoSlow(PlayerData data) {
        super(data);
    }

    /**
     * Uses the tracker deltas present at call time: deltaX 0.6 and deltaZ 0.8 give 1.0, which is
     * kept as knockback.
     */
    public void onPlayerDamage() {
        lastAttackTick = tickCounter;

        double deltaX = data.getPositionTracker().getDeltaX();
        double deltaZ = data.getPositionTracker().getDeltaZ();
        double velocity = Math.hypot(deltaX, deltaZ);

        if (velocity > 0.5) {
            lastKnockbackVelocity = velocity;
            debug("Knockback detected! Velocity: " + String.format("%.3f", velocity));
        }

        debug("Player damaged at tick: " + tickCounter + ", velocity: " + String.format("%.3f", velocity));
    }

    private void debug(String message) {
    }

    @Override
    public void handle(GPacket packet) {
        GameMode gameMode = player.getGameMode();

        if (player.getAllowFlight() || player.isFlying() ||
                gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) {
            return;
        }

        // Block start is set by the first packet of any kind seen while blocking and cleared by
        // any packet seen while not blocking.
        if (data.getPlayer().isBlocking()) {
            if (blockStartTick == -1) {
                blockStartTick = tickCounter;
            }
        } else {
            blockStartTick = -1;
        }

        // lastAttackTick starts at -100, so at tick 0 this is 100, past the 80-tick window, and a
        // fresh check is not treated as damaged.
        int timeSinceAttack = tickCounter - lastAttackTick;
        int immunityTicks = DAMAGE_IMMUNITY_TICKS;

        if (lastKnockbackVelocity > 0.5) {
            immunityTicks = KNOCKBACK_IMMUNITY_TICKS;
        }

        boolean wasRecentlyDamaged = timeSinceAttack <= immunityTicks;

        if (wasRecentlyDamaged) {
            if (packet instanceof PacketPlayClientFlying) {
                // The clock must still advance during immunity, or timeSinceAttack would never
                // grow and the window would never end.
                tickCounter++;
                // Clears knockback once more than 60 ticks have passed, so from then on the
                // 80-tick window applies.
                if (timeSinceAttack > 60) {
                    lastKnockbackVelocity = 0.0;
                }
            }
            return;
        }

        // Runs on flying packets only, so each tick is judged once. A block that starts at tick 0 is
        // never judged.
        if (packet instanceof PacketPlayClientFlying && data.getPlayer().isBlocking() && blockStartTick > 0) {
            if (tickCounter - blockStartTick >= 20) {
                double deltaX = data.getPositionTracker().getDeltaX();
                double deltaZ = data.getPositionTracker().getDeltaZ();
                double deltaXZ = Math.hypot(deltaX, deltaZ);

                // Base 0.3; within 200 ticks of damage it rises to 0.4, plus 0.2 × knockback
                // capped at 0.3, e.g. knockback 1.0 gives 0.6 and 2.0 or more gives 0.7.
                double threshold = 0.3;

                if (timeSinceAttack <= 200) {
                    threshold += 0.1;

                    if (lastKnockbackVelocity > 0.5) {
                        threshold += Math.min(lastKnockbackVelocity * 0.2, 0.3);
                    }
                }

                // Sprinting while blocking fails regardless of speed; otherwise data.reduce is
                // called with 0.25.
                if (player.isBlocking() && player.isSprinting()) {
                    fail("NoSlow detected: " + String.format("%.3f", deltaXZ) +
                            " (threshold: " + String.format("%.3f", threshold) +
                            ", time since damage: " + timeSinceAttack + "t" +
                            ", last KB: " + String.format("%.3f", lastKnockbackVelocity) + ")");
                } else {
                    data.reduce(0.25);
                }

                // Speed is this tick's horizontal distance from the position tracker, tested
                // separately from the sprint test above.
                if (deltaXZ > threshold) {
                    fail("NoSlow detected: " + String.format("%.3f", deltaXZ) +
                            " (threshold: " + String.format("%.3f", threshold) +
                            ", time since damage: " + timeSinceAttack + "t" +
                            ", last KB: " + String.format("%.3f", lastKnockbackVelocity) + ")");
                } else
                    data.reduce(.25);
            }
        }

        if (packet instanceof PacketPlayClientFlying) {
            tickCounter++;

            // Outside the immunity window every flying packet also calls data.reduce(.1), on top
            // of any 0.25 reductions above.
            if (!wasRecentlyDamaged) {
                data.reduce(.1);
            }
        }
    }
}
