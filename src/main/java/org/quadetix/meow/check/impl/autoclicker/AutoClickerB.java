/*
 * Judges clicking and attacking by wall-clock timing. Arm swings and entity-use packets are
 * counted and their gaps are fed to moving averages, while dig and place packets raise flags that
 * suppress counting for up to a second. Every 20 flying packets the window is checked against four
 * limits: swing count, attack count, near-identical intervals and sub-50 ms attacks. Its counters
 * are then reset. consistentIntervals is shared, so steady swings and steady attacks add to the
 * same tally.
 */
package org.quadetix.meow.check.impl.autoclicker;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientFlying;

import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientArmAnimation;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientBlockDig;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientBlockPlace;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientUseEntity;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.util.MovingAverage;

@CheckManifest(name = "AutoClicker", type = "Pattern", description = "Detects higher click speeds and patterns.")
public final class AutoClickerB extends Check implements PacketCheck {
    private int cps, movements; 
    private int attackCps;
    /**
     * These are millisecond timestamps from System.currentTimeMillis. A value of 0 means the event
     * has not happened yet, which is how the first swing and first attack skip the interval logic.
     */
    private long lastAttackTime, lastClickTime, lastDigTime, lastPlaceTime;
    private boolean isAttacking, isDigging, isPlacing;
    private final MovingAverage clickInterval = new MovingAverage(10);
    private final MovingAverage attackInterval = new MovingAverage(5);
    private int consistentIntervals;
    private int rapidAttacks;

    public AutoClickerB(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(GPacket packet) {
        long currentTime = System.currentTimeMillis();

        if (packet instanceof PacketPlayClientFlying) {
            // Reset digging/placing status if too much time has passed
            if (currentTime - lastDigTime > 1000L) {
                isDigging = false;
            }
            if (currentTime - lastPlaceTime > 1000L) {
                isPlacing = false;
            }

            // Only check roughly every second
            if (++movements >= 20) {
                if (cps > 20 && !isPlacing && !isDigging) {
                    fail("High CPS: %s", cps);
                }

                if (attackCps > 15 && isAttacking) {
                    fail("High Attack CPS: %s", attackCps);
                }

                // Check for consistent click/attack patterns that indicate automation
                if (consistentIntervals > 8) {
                    fail("Consistent intervals: %s", consistentIntervals);
                }

                if (rapidAttacks > 3) {
                    fail("Rapid consecutive attacks: %s", rapidAttacks);
                }

                // Reset counters
                cps = 0;
                attackCps = 0;
                movements = 0;
                consistentIntervals = 0;
                rapidAttacks = 0;
                // isDigging and isPlacing are left as they are because their own timeouts above
                // govern them.
                isAttacking = false;
            }
        } else if (packet instanceof GPacketPlayClientBlockDig) {
            isDigging = true;
            lastDigTime = currentTime;
        } else if (packet instanceof GPacketPlayClientBlockPlace) {
            isPlacing = true;
            lastPlaceTime = currentTime;
        } else if (packet instanceof GPacketPlayClientUseEntity) {
            // Player is attacking an entity
            if (lastClickTime > 0 && currentTime - lastClickTime < 200L) { // Confirm it was an arm swing first
                if (!isPlacing && !isDigging) {
                    isAttacking = true;
                    attackCps++;

                    // Track attack intervals
                    if (lastAttackTime > 0) {
                        long interval = currentTime - lastAttackTime;
                        attackInterval.add(interval);

                        // Check for unusually fast consecutive attacks (under human capability)
                        if (interval < 50) { // Less than 50ms between attacks is super hard
                            // For example, attacks at 1000 ms and 1040 ms give a 40 ms gap; four
                            // such gaps in one window push rapidAttacks past 3 and fail.
                            rapidAttacks++;
                        }

                        // Check for consistent attack intervals
                        if (attackInterval.getStandardDeviation() < 5 && attackInterval.getAverage() < 100 && attackInterval.getSize() >= 3) {
                            // Very consistent attack timing (under 5ms deviation)
                            consistentIntervals++;
                        }
                    }

                    lastAttackTime = currentTime;
                }
            }
        } else if (packet instanceof GPacketPlayClientArmAnimation) {
            if (!isPlacing && !isDigging) {
                cps++;

                // Track click intervals
                if (lastClickTime > 0) {
                    // The new gap is added before the averages are read, so the current click is
                    // part of the sample it is judged against.
                    clickInterval.add(currentTime - lastClickTime);

                    // Check for consistent intervals (likely autoclicker)
                    if (clickInterval.getStandardDeviation() < 3 && clickInterval.getAverage() < 80) {
                        consistentIntervals++;
                    }
                }

                // Only counted swings update lastClickTime, so swings during digging or placing
                // neither count nor refresh the 200 ms attack check.
                lastClickTime = currentTime;
            }
        }
    }
}
