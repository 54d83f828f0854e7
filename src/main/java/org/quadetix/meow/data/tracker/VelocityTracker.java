/*
 * handleVelocity resets the count to 0, and handleFlying runs on every flying packet before the
 * checks, so the first packet after a velocity sees 1. lastTickVelocity is tested before the
 * increment, so it is true on the second flying packet after a velocity, where lastVelocity also
 * takes that velocity.
 */
package org.quadetix.meow.data.tracker;

import lombok.Getter;

import org.bukkit.util.Vector;

/**
 * The last velocity the server gave the player, and the flying packets since (1 on the first).
 */
@Getter
public final class VelocityTracker {
    private Vector velocity = new Vector(), lastVelocity = new Vector();
    /**
     * No velocity yet counts as one long past every window.
     */
    private int ticksSinceVelocity = 100;
    private boolean lastTickVelocity;

    public void handleVelocity(Vector velocity) {
        this.velocity = velocity;
        ticksSinceVelocity = 0;
    }

    public void handleFlying() {
        lastTickVelocity = ticksSinceVelocity == 1;
        if (lastTickVelocity) lastVelocity = velocity;
        ticksSinceVelocity++;
    }
}
