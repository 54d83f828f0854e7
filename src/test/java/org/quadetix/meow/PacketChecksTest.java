package org.quadetix.meow;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ac.artemis.packet.spigot.wrappers.GPacket;

import cc.ghast.packet.wrapper.bukkit.BlockPosition;
import cc.ghast.packet.wrapper.bukkit.Vector3D;
import cc.ghast.packet.wrapper.mc.PlayerEnums.UseType;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientArmAnimation;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientBlockPlace;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientFlying;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientKeepAlive;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientUseEntity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * The interact, protocol, scaffold, timer and velocity checks: quiet on a vanilla sequence, alerting
 * on one that breaks their rule. Faces: 0 down, 1 up, 2 north, 3 south, 4 west, 5 east, 255 use-item.
 */
class PacketChecksTest {
    private final TestServer t = new TestServer();
    private final Player p = t.join();

    private static GPacket place(int x, int y, int z, int face) {
        return new GPacketPlayClientBlockPlace(new BlockPosition(x, y, z), face, new Vector3D(0.5f, 1f, 0.5f));
    }

    private GPacket attack(int id) {
        return new GPacketPlayClientUseEntity(p, id, UseType.ATTACK);
    }

    private int zombie() {
        return t.world.spawnEntity(new Location(t.world, 0.5, 1, 2.5), EntityType.ZOMBIE).getEntityId();
    }

    private void still() {
        t.move(p, 0.5, 1, 0.5, true);
    }

    /**
     * A velocity, then the next move by dx, dy from where the player is.
     */
    private void knockback(double vx, double vy, double dx, double dy) {
        p.setVelocity(new Vector(vx, vy, 0));
        final Location at = p.getLocation();
        t.move(p, at.getX() + dx, at.getY() + dy, at.getZ(), dy == 0);
    }

    @Test
    void interactAFlagsAttackInTheTickOfAPlace() {
        final int id = zombie();
        t.send(p, place(0, 0, 0, 1));
        still();
        t.send(p, new GPacketPlayClientArmAnimation(), attack(id));
        assertFalse(t.flagged("Interact (Place)"));
        t.send(p, place(0, 0, 0, 1), new GPacketPlayClientArmAnimation(), attack(id));
        assertTrue(t.flagged("Interact (Place)"));
    }

    @Test
    void interactBFlagsCursorOutsideTheBlock() {
        t.send(p, new GPacketPlayClientBlockPlace(new BlockPosition(0, 0, 0), 1, new Vector3D(0f, 1f, 0.3f)));
        assertFalse(t.flagged("Interact (Invalid block)"));
        t.send(p, new GPacketPlayClientBlockPlace(new BlockPosition(0, 0, 0), 1, new Vector3D(0.5f, 1.5f, 0.5f)));
        assertTrue(t.flagged("Interact (Invalid block)"));
    }

    @Test
    void interactCFlagsPlaceOnABlockOutOfReach() {
        t.send(p, place(3, 0, 3, 1));
        assertFalse(t.flagged("Interact (Range)"));
        t.send(p, place(6, 0, 0, 1));
        assertTrue(t.flagged("Interact (Range)"));
    }

    @Test
    void protocolAAllowsPitchOfExactlyNinety() {
        t.send(p, new GPacketPlayClientFlying(0f, 90f, true), new GPacketPlayClientFlying(0f, -90f, true));
        assertFalse(t.flagged("Protocol (Pitch)"));
    }

    @Test
    void protocolBFlagsUsingOneself() {
        t.send(p, new GPacketPlayClientArmAnimation(), attack(zombie()));
        assertFalse(t.flagged("Protocol (Self)"));
        t.send(p, new GPacketPlayClientUseEntity(p, p.getEntityId(), UseType.INTERACT));
        assertTrue(t.flagged("Protocol (Self)"));
    }

    @Test
    void protocolCFlagsNaNPosition() {
        t.move(p, 0.7, 1, 0.5, true);
        assertFalse(t.flagged("Protocol (Position)"));
        t.move(p, Double.NaN, 1, 0.5, true);
        assertTrue(t.flagged("Protocol (Position)"));
    }

    @Test
    void protocolDFlagsRepeatedRotation() {
        t.send(p, new GPacketPlayClientFlying(10f, 0f, true), new GPacketPlayClientFlying(10f, 5f, true));
        assertFalse(t.flagged("Protocol (Look)"));
        t.send(p, new GPacketPlayClientFlying(10f, 5f, true));
        assertTrue(t.flagged("Protocol (Look)"));
    }

    @Test
    void protocolEFlagsMoreThanTwentyTicksWithoutPosition() {
        for (int i = 0; i < 20; i++) t.send(p, new GPacketPlayClientFlying(true));
        assertFalse(t.flagged("Protocol (Update)"));
        t.send(p, new GPacketPlayClientFlying(true));
        assertTrue(t.flagged("Protocol (Update)"));
    }

    @Test
    void protocolFFlagsUseItemWithABlockPosition() {
        t.send(p, place(-1, -1, -1, 255));
        assertFalse(t.flagged("Protocol (Place)"));
        t.send(p, place(0, 0, 0, 255));
        assertTrue(t.flagged("Protocol (Place)"));
    }

    @Test
    void protocolGFlagsSprintSneakingForTwoTicks() {
        p.setSprinting(true);
        still();
        p.setSneaking(true);
        still();
        assertFalse(t.flagged("Protocol (Sprint)"));
        still();
        assertTrue(t.flagged("Protocol (Sprint)"));
    }

    @Test
    void protocolHFlagsBackToBackKeepAliveId() {
        t.send(p, new GPacketPlayClientKeepAlive(1), new GPacketPlayClientKeepAlive(2), new GPacketPlayClientKeepAlive(1));
        assertFalse(t.flagged("Protocol (Duplicate)"));
        t.send(p, new GPacketPlayClientKeepAlive(1));
        assertTrue(t.flagged("Protocol (Duplicate)"));
    }

    @Test
    void scaffoldAFlagsPlaceOnAFaceBehindTheBlock() {
        t.send(p, place(0, 0, 1, 1), place(0, 1, 2, 2));
        assertFalse(t.flagged("Scaffold (Face)"));
        t.send(p, place(0, 0, 0, 0));
        assertTrue(t.flagged("Scaffold (Face)"));
    }

    @Test
    void scaffoldBFlagsThreeDownPlacesWithoutSneaking() {
        for (int i = 0; i < 3; i++) t.send(p, place(i, 0, 1, 1));
        assertFalse(t.flagged("Scaffold (Normal)"));
        for (int i = 0; i < 3; i++) t.send(p, place(0, 0, 0, 0));
        assertTrue(t.flagged("Scaffold (Normal)"));
    }

    /**
     * Walking along x and placing every tick two blocks to each side, turning face each time.
     */
    private void expand(boolean sneaking) throws InterruptedException {
        p.setSneaking(sneaking);
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            final double x = p.getLocation().getX() + 0.2;
            t.move(p, x, 1, 0.5, true);
            t.send(p, place((int) x, 0, i % 2 == 0 ? 2 : -2, 2 + i % 4));
        }
    }

    @Test
    void scaffoldCFlagsFastFarPlacesWithoutSneaking() throws InterruptedException {
        expand(true);
        assertFalse(t.flagged("Scaffold (Expand)"));
        expand(false);
        assertTrue(t.flagged("Scaffold (Expand)"));
    }

    @Test
    void timerAFlagsFlyingFasterThanEveryFiftyMs() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            still();
        }
        assertFalse(t.flagged("Timer (Balance)"));
        for (int i = 0; i < 30; i++) still();
        assertTrue(t.flagged("Timer (Balance)"));
    }

    @Test
    void velocityAFlagsIgnoringVerticalKnockbackTwice() {
        knockback(0, 0.42, 0, 0.42);
        still();
        knockback(0, 0.42, 0, 0);
        assertFalse(t.flagged("Velocity (Vertical)"));
        knockback(0, 0.42, 0, 0);
        assertTrue(t.flagged("Velocity (Vertical)"));
    }

    @Test
    void velocityBFlagsIgnoringHorizontalKnockbackTwice() {
        knockback(0.4, 0, 0.4, 0);
        knockback(0.4, 0, 0, 0);
        assertFalse(t.flagged("Velocity (Horizontal)"));
        knockback(0.4, 0, 0.1, 0);
        assertTrue(t.flagged("Velocity (Horizontal)"));
    }

    @Test
    void velocityCFlagsMovingAgainstKnockback() {
        knockback(0.4, 0, 0.4, 0);
        assertFalse(t.flagged("Velocity (Direction)"));
        knockback(0.4, 0, -0.1, 0);
        assertTrue(t.flagged("Velocity (Direction)"));
    }
}
