/*
 * Drives a TestServer with one joined player, feeding client packets through test.send and moves
 * through test.move. Each test asserts by check name whether test.flagged reports a flag. Most
 * tests first send a pattern that must not flag, then one on the same player that must. JUnit
 * Jupiter creates a new instance for each test method, so every test gets a fresh server and
 * player.
 */
package org.quadetix.meow;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.ghast.packet.wrapper.bukkit.BlockPosition;
import cc.ghast.packet.wrapper.bukkit.Vector3D;
import cc.ghast.packet.wrapper.mc.PlayerEnums.UseType;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientArmAnimation;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientBlockPlace;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientFlying;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientUseEntity;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CombatChecksTest {
    private final TestServer test = new TestServer();
    private final Player player = test.join();

    @Test
    void aimAFlagsRotationsOnTheSensitivityGrid() {
        // Each step turns by a steady 0.6 in yaw and 0.3 in pitch.
        for (int i = 1; i <= 40; i++) turn(i * 0.6f, i * 0.3f);
        assertFalse(test.flagged("Aim (Yaw/Pitch)"));
        // Every other rotation snaps to 0, 0: a multiple of any step on both axes.
        for (int i = 0; i < 70; i++) turn(i % 2 * 5.1f, i % 2 * 2.7f);
        assertTrue(test.flagged("Aim (Yaw/Pitch)"));
    }

    @Test
    void aimBFlagsRotationsWithoutAMouseStep() {
        float yaw = 0;
        // Turns by whole mouse steps of 1/8 degree, then by steps with no common divisor.
        for (int i = 0; i < 40; i++) turn(yaw += 1 + i % 5 / 8f, 40 + i % 2 * 3 + i % 3 / 8f);
        assertFalse(test.flagged("Aim (Rotation)"));
        // The fixed seed makes the random turns the same on every run.
        final Random random = new Random(1);
        for (int i = 0; i < 40; i++) turn(yaw += 1 + random.nextFloat(), 40 + i % 2 * 3 + random.nextFloat());
        assertTrue(test.flagged("Aim (Rotation)"));
    }

    @Test
    void auraAIgnoresRepeatedHitsOnOneEntityAndAuraBFlagsAttackWithoutSwing() {
        // The zombie stands two blocks along z from where tick puts the player.
        final int target = zombie(0.5, 2.5);
        attack(target, 2);
        tick(0);
        assertFalse(test.flagged("Aura (Multi)"));
        assertFalse(test.flagged("Aura (Swing)"));
        // This attack comes with no arm animation before it.
        test.send(player, new GPacketPlayClientUseEntity(player, target, UseType.ATTACK));
        assertTrue(test.flagged("Aura (Swing)"));
    }

    @Test
    void auraCFlagsAttacksBeyondReach() {
        // One block lower, diagonally: the eye is 2.97 from the corner of the box grown by 0.1.
        attack(test.world.spawnEntity(new Location(test.world, 2.9375, 0, 2.9375), EntityType.ZOMBIE).getEntityId(), 3);
        assertFalse(test.flagged("Aura (Reach)"));
        // This zombie stands 3.8 blocks along z from where tick puts the player.
        attack(zombie(0.5, 4.3), 3); // 3.8 ahead: the grown box 3.4 from the eye
        assertTrue(test.flagged("Aura (Reach)"));
    }

    @Test
    void auraDFlagsYawSnapOverHalfATurnOnAttack() {
        final int target = zombie(0.5, 2.5);
        turn(10, 5);
        attack(target, 1);
        assertFalse(test.flagged("Aura (Rotations)"));
        // The turn from yaw 10 to 200 is 190 degrees.
        turn(200, 5);
        attack(target, 1);
        assertTrue(test.flagged("Aura (Rotations)"));
    }

    @Test
    void autoBlockFlagsAttackWhileBlocking() {
        final int target = zombie(0.5, 2.5);
        attack(target, 1);
        assertFalse(test.flagged("AutoBlock (Sword)"));
        // Blocking is set on the player object rather than sent as a packet.
        player.setBlocking(true);
        attack(target, 1);
        assertTrue(test.flagged("AutoBlock (Sword)"));
    }

    @Test
    void noSlowFlagsFastMoveAfterBlockingTwentyTicks() {
        player.setBlocking(true);
        // 25 short steps while blocking must pass, then a step of 0.5 must flag.
        walk(25, 0.05);
        assertFalse(test.flagged("NoSlow (Sword)"));
        walk(1, 0.5);
        assertTrue(test.flagged("NoSlow (Sword)"));
    }

    @Test
    void noSlowBFlagsFastMoveWhileEating() {
        assertFlagsFastMoveWhileUsing(Material.BREAD, "NoSlow (Food)");
    }

    @Test
    void noSlowBEndsWhenTheFoodIsEatenAndSkipsPlacedCake() {
        // Cake is placed, not eaten; bread is eaten in 32 ticks and the game sends no release.
        player.setItemInHand(new ItemStack(Material.CAKE));
        // This places the cake on block 0, 0, 1 against face 1.
        test.send(player, new GPacketPlayClientBlockPlace(new BlockPosition(0, 0, 1), 1, new Vector3D(0.5f, 1f, 0.5f)));
        walk(15, 0.25);
        use(Material.BREAD);
        // 32 slow ticks cover the eating time; the faster steps after them come with no release
        // packet.
        walk(32, 0.05);
        walk(5, 0.25);
        assertFalse(test.flagged("NoSlow (Food)"));
    }

    @Test
    void noSlowCFlagsFastMoveWhileDrawingBow() {
        assertFlagsFastMoveWhileUsing(Material.BOW, "NoSlow (Bow)");
    }

    @Test
    void noSlowDFlagsFastMoveWhileDrinking() {
        assertFlagsFastMoveWhileUsing(Material.POTION, "NoSlow (Potion)");
    }

    @Test
    void autoClickerAFlagsOverTwentySwingsInTwentyTicks() {
        // Alternating 0 and 1 swings gives 10 in 20 ticks, and 2 a tick gives 40.
        for (int i = 0; i < 20; i++) tick(i % 2);
        assertFalse(test.flagged("AutoClicker (Normal)"));
        for (int i = 0; i < 20; i++) tick(2);
        assertTrue(test.flagged("AutoClicker (Normal)"));
    }

    @Test
    void autoClickerBFlagsAttacksUnder50MsApart() throws InterruptedException {
        final int target = zombie(0.5, 2.5);
        // Single attacks are spaced 70 to 120 ms apart, while the 6 attacks below go out back to
        // back with no sleep.
        for (int gap : new int[] {70, 100, 80, 120, 90}) {
            attack(target, 1);
            Thread.sleep(gap);
            for (int i = 0; i < 4; i++) tick(0);
        }
        assertFalse(test.flagged("AutoClicker (Pattern)"));
        attack(target, 6);
        for (int i = 0; i < 20; i++) tick(0);
        assertTrue(test.flagged("AutoClicker (Pattern)"));
    }

    @Test
    void hitboxAFlagsAttacksOutsideTheTargetsAngle() {
        // A flick from yaw 30 to a zombie 3 blocks away at yaw 90, clicking as the crosshair lands:
        // the flying packet after the attack carries the rotation it aimed with.
        final int target = zombie(-2.5, 0.5);
        for (int i = 0; i < 4; i++) {
            turn(30, 0);
            turn(60, 0);
            attack(target, 1);
            turn(90, 0);
        }
        assertFalse(test.flagged("Hitbox (Angle)"));
        final int side = zombie(0.5, 2.5); // 90 degrees to the side
        for (int i = 0; i < 4; i++) {
            // The attack comes before the rotation, which stays at yaw 90 with pitch i, so the
            // rotation after each attack still faces away from this zombie.
            attack(side, 1);
            turn(90, i);
        }
        assertTrue(test.flagged("Hitbox (Angle)"));
    }

    private void assertFlagsFastMoveWhileUsing(Material item, String check) {
        use(item);
        walk(15, 0.05);
        assertFalse(test.flagged(check));
        walk(1, 0.25);
        assertTrue(test.flagged(check));
    }

    /** Holds the item and right-clicks with it in the air. */
    private void use(Material item) {
        player.setItemInHand(new ItemStack(item));
        test.send(player, new GPacketPlayClientBlockPlace(new BlockPosition(-1, -1, -1), 255, new Vector3D(0, 0, 0)));
    }

    private int zombie(double x, double z) {
        return test.world.spawnEntity(new Location(test.world, x, 1, z), EntityType.ZOMBIE).getEntityId();
    }

    private void attack(int target, int times) {
        for (int i = 0; i < times; i++) {
            test.send(player, new GPacketPlayClientArmAnimation(), new GPacketPlayClientUseEntity(player, target, UseType.ATTACK));
        }
    }

    private void turn(float yaw, float pitch) {
        // This sends a rotation-only flying packet that claims ground.
        test.send(player, new GPacketPlayClientFlying(yaw, pitch, true));
    }

    private void tick(int swings) {
        for (int i = 0; i < swings; i++) test.send(player, new GPacketPlayClientArmAnimation());
        // Every tick moves to the same point, so ticks add no horizontal motion.
        test.move(player, 0.5, 1, 0.5, true);
    }

    /** Steps along +z on the floor. */
    private void walk(int ticks, double step) {
        // Each step starts from the player's current z.
        for (int i = 0; i < ticks; i++) test.move(player, 0.5, 1, player.getLocation().getZ() + step, true);
    }
}
