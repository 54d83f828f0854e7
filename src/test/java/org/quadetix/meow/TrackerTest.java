/*
 * Drives the plug-in's per-player trackers with hand-built client packets through TestServer, a
 * fresh server and player per test, and checks the trackers' getters after each step. World and
 * player state (blocks, velocity, potion effects) is set before the packet that should see it is
 * sent. The emulation case rebuilds the expected movement tick by tick in the test itself, so the
 * tracker must reproduce it to within rounding.
 */
package org.quadetix.meow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.ghast.packet.wrapper.bukkit.BlockPosition;
import cc.ghast.packet.wrapper.bukkit.Vector3D;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientBlockPlace;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientFlying;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.data.tracker.EmulationTracker;
import org.quadetix.meow.data.tracker.PositionTracker;
import org.quadetix.meow.data.tracker.RotationTracker;
import org.quadetix.meow.data.tracker.VelocityTracker;

class TrackerTest {
    @Test
    void positionTrackerFollowsThePackets() {
        final TestServer test = new TestServer();
        final Player player = test.join();
        final PositionTracker position = test.data(player).getPositionTracker();
        assertTrue(position.isServerGround());

        // From the join spot at y 1 the player rises 0.42, then moves 0.3 in x and 0.4 in z, so
        // the horizontal delta is 0.5 (a 3-4-5 triangle) and the vertical one 1.5 - 1.42 = 0.08.
        // The delta before the jump is 0, from the stationary join packets.
        test.move(player, 0.5, 1.42, 0.5, false);
        test.move(player, 0.8, 1.5, 0.9, false);
        assertEquals(0.5, position.getDeltaXZ(), 1e-9);
        assertEquals(0.08, position.getDeltaY(), 1e-9);
        assertEquals(0.42, position.getLastDeltaY(), 1e-9);
        assertEquals(0.0, position.getLastLastDeltaY(), 1e-9);
        assertEquals(1.42, position.getLastY(), 1e-9);
        assertFalse(position.isServerGround() || position.isOnGround() || position.isLastOnGround());

        // Two packets with neither position nor rotation make a run of 2 ticks without a position,
        // and the horizontal delta drops to 0.
        test.send(player, new GPacketPlayClientFlying(true), new GPacketPlayClientFlying(true));
        assertEquals(2, position.getDelayedFlyingTicks());
        assertEquals(0, position.getDeltaXZ());
        assertFalse(position.isLastPosition());

        // Ground under any corner of the box counts; 0.29 beyond the floor's edge is still on it.
        test.move(player, 17.29, 1, 0.5, true);
        assertTrue(position.isServerGround());
        // The position packet that ends a run without a position still holds the run's count.
        assertEquals(2, position.getDelayedFlyingTicks());
        test.move(player, 17.31, 1, 0.5, true);
        assertFalse(position.isServerGround());
        // So does the one after it; the second one after it does not, and a new run counts from 1.
        assertEquals(2, position.getDelayedFlyingTicks());
        test.move(player, 17.31, 1, 0.5, true);
        assertEquals(0, position.getDelayedFlyingTicks());
        test.send(player, new GPacketPlayClientFlying(true));
        assertEquals(1, position.getDelayedFlyingTicks());

        // A box that only touches a wall's face, on either side, stands on none of it.
        for (int y = 1; y < 5; y++) test.world.getBlockAt(1, y, 0).setType(Material.STONE);
        // At 0.7 the box's high edge is exactly 1.0, and at 2.3 its low edge is exactly 2.0, so
        // each only meets a face of the wall.
        for (double x : new double[] {0.7, 2.3}) {
            test.move(player, x, 3, 0.5, false);
            assertFalse(position.isServerGround(), "x " + x);
        }
        // At 0.71 the high edge is 1.01, 0.01 into the wall, and the test expects that to count as
        // ground even at y 3.
        test.move(player, 0.71, 3, 0.5, false);
        assertTrue(position.isServerGround());
    }

    @Test
    void slipperinessComesFromTheBlockUnderTheFeet() {
        final TestServer test = new TestServer();
        final Player player = test.join();
        test.world.getBlockAt(2, 0, 0).setType(Material.ICE);
        test.world.getBlockAt(4, 0, 0).setType(Material.SLIME_BLOCK);
        final PositionTracker position = test.data(player).getPositionTracker();
        // Moves to x 0.5, 2.5 and 4.5 stand over blocks 0 (stone), 2 (ice) and 4 (slime) in turn,
        // matched by index.
        final float[] expected = {0.6F, 0.98F, 0.8F};
        for (int i = 0; i < 3; i++) {
            test.move(player, 0.5 + 2 * i, 1, 0.5, true);
            assertEquals(expected[i], position.getSlipperiness());
        }
    }

    @Test
    void rotationTrackerFindsTheMouseStep() {
        final TestServer test = new TestServer();
        final Player player = test.join();
        final RotationTracker rotation = test.data(player).getRotationTracker();
        // The join left yaw and pitch at 0. The pitch deltas are therefore 0.3 and then 0.45, both
        // whole multiples of 0.15, and the yaw deltas are 0.6 both times.
        test.send(player, new GPacketPlayClientFlying(0.6f, 0.3f, true), new GPacketPlayClientFlying(0f, 0.75f, true));

        assertEquals(0.6f, rotation.getDeltaYaw(), 1e-5);
        assertEquals(0.45f, rotation.getDeltaPitch(), 1e-5);
        assertEquals(0.15f, rotation.getDivisorY(), 1e-4);
        assertEquals(0.6f, rotation.getDivisorX(), 1e-4);
        // 0.15 is the step of 100%: (0.6 * 0.5 + 0.2)^3 * 1.2.
        assertEquals(100f, rotation.getSensitivity(), 0.1);
    }

    @Test
    void velocityTrackerCountsFlyingPacketsSinceTheVelocity() {
        final TestServer test = new TestServer();
        final Player player = test.join();
        final VelocityTracker velocity = test.data(player).getVelocityTracker();
        final Vector knockback = new Vector(0.4, 0.42, 0);
        player.setVelocity(knockback);
        test.move(player, 0.9, 1.42, 0.5, false);
        // The first flying packet after the velocity counts 1 but does not report a velocity tick;
        // the second, below, counts 2 and does.
        assertEquals(1, velocity.getTicksSinceVelocity());
        assertFalse(velocity.isLastTickVelocity());

        test.send(player, new GPacketPlayClientFlying(false));
        assertEquals(2, velocity.getTicksSinceVelocity());
        assertTrue(velocity.isLastTickVelocity());
        assertEquals(knockback, velocity.getLastVelocity());
    }

    @Test
    void placingLastsUntilTheNextFlyingPacketHasBeenChecked() {
        final TestServer test = new TestServer();
        final Player player = test.join();
        final PlayerData data = test.data(player);
        // Face 1 is UP in EnumDirection's order: a place on top of the floor block at x 1, with
        // the cursor at that face's centre.
        test.send(player, new GPacketPlayClientBlockPlace(new BlockPosition(1, 0, 0), 1, new Vector3D(0.5f, 1, 0.5f)));
        assertTrue(data.getActionTracker().isPlacing());
        // Any single flying packet clears the flag.
        test.move(player, 0.5, 1, 0.5, true);
        assertFalse(data.getActionTracker().isPlacing());
    }

    @Test
    void emulationMatchesVanillaMovesOnly() {
        final TestServer test = new TestServer();
        final Player player = test.join();
        final EmulationTracker emulation = test.data(player).getEmulationTracker();
        // Right after the join, the stationary packets leave no gap between the predicted and the
        // actual move.
        assertEquals(0, emulation.getDistance());

        // Forward at yaw 0 (towards +z) from rest, as the game moves, a tick each: walking (0.1F)
        // and sprinting (0.13000001F) on stone, the sprinting tick that leaves the ground, two in
        // the air sprinting (0.025999999F), then walking with Speed I (0.120000005F).
        final float[] accelerations = {0.1F, 0.1F, 0.1F, 0.13000001F, 0.13000001F, 0.13000001F, 0.13000001F,
                0.025999999F, 0.025999999F, 0.120000005F, 0.120000005F, 0.120000005F};
        double z = 0.5, motion = 0;
        for (int tick = 0; tick < accelerations.length; tick++) {
            // Air ticks are told apart by size alone: every air acceleration in the table is under
            // 0.05, and every ground one is above it.
            final boolean air = accelerations[tick] < 0.05F;
            // This is the packet's on-ground flag. It is false only when the next tick is in the
            // air, so index 6 sends false while still using ground acceleration, and index 8 sends
            // true because index 9 is back on the ground.
            final boolean landed = tick + 1 == accelerations.length || accelerations[tick + 1] >= 0.05F;
            if (accelerations[tick] == 0.120000005F) player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 0));
            final float friction = air ? 0.91F : 0.6F * 0.91F;
            // On stone the friction is 0.6 × 0.91 = 0.546, and 0.546³ ≈ 0.16277, so the scale is
            // about 1 and ground acceleration stays near the table value. In the air the table
            // value is used unscaled.
            final float acceleration = air ? accelerations[tick] : accelerations[tick] * (0.16277136F / (friction * friction * friction));
            // Tick 0 gives 0 + 0.98 × 0.1 = 0.098, moving z from 0.5 to 0.598. The carried motion
            // is then 0.098 × 0.546 ≈ 0.0535, so tick 1 moves about 0.0535 + 0.098 = 0.1515.
            final double move = motion + (double) (0.98F * acceleration);
            // The compound assignment both sends the new z and keeps it for the next tick; y stays
            // 1 throughout, so the air ticks move only horizontally.
            test.move(player, 0.5, 1, z += move, landed);
            // A tolerance of 1e-14 leaves room only for rounding.
            assertEquals(0, emulation.getDistance(), 1e-14, "tick " + tick);
            // Carried motion under 0.005 in size is reset to 0 before the next tick.
            motion = Math.abs(move * friction) < 0.005 ? 0 : move * friction;
        }

        // A step 0.3 beyond the predicted one must show as a distance above 0.01.
        test.move(player, 0.5, 1, z + motion + 0.3, true);
        assertTrue(emulation.getDistance() > 0.01, "distance " + emulation.getDistance());
    }
}
