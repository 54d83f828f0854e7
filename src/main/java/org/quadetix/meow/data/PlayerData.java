/*
 * Holds one player's state and routes each client packet through it. A flying packet first updates
 * the position, rotation, velocity, exempt and emulation trackers in that order. It is then copied
 * into PositionUpdate and RotationUpdate snapshots, which go with the raw packet to every enabled
 * check. A block place packet only raises the placing flag, which stays up until the next flying
 * packet has passed through the checks. Violations rise by 1 per addViolation and fall by reduce,
 * never below 0.
 */
package org.quadetix.meow.data;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientBlockPlace;

import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientFlying;

import java.util.List;

import lombok.Getter;

import org.bukkit.entity.Player;
import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.CheckManager;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.check.type.PositionCheck;
import org.quadetix.meow.check.type.RotationCheck;
import org.quadetix.meow.data.tracker.ActionTracker;
import org.quadetix.meow.data.tracker.EmulationTracker;
import org.quadetix.meow.data.tracker.PositionTracker;
import org.quadetix.meow.data.tracker.RotationTracker;
import org.quadetix.meow.data.tracker.VelocityTracker;
import org.quadetix.meow.exempt.ExemptTracker;
import org.quadetix.meow.update.PositionUpdate;
import org.quadetix.meow.update.RotationUpdate;

/**
 * One online player: its trackers, its checks and its violation level.
 */
@Getter
public final class PlayerData {
    private final Player player;
    private final PositionTracker positionTracker;
    private final RotationTracker rotationTracker;
    private final VelocityTracker velocityTracker = new VelocityTracker();
    private final ActionTracker actionTracker = new ActionTracker();
    /**
     * Field initializers run before the constructor body, so positionTracker and checks are still
     * null here; these two constructors only store the reference.
     */
    private final EmulationTracker emulationTracker = new EmulationTracker(this);
    private final ExemptTracker exemptTracker = new ExemptTracker(this);
    private final List<Check> checks;
    private double violations;

    public PlayerData(Player player, CheckManager checkManager) {
        this.player = player;
        // PositionTracker reads data.getPlayer() in its constructor, so player must be assigned
        // first.
        this.positionTracker = new PositionTracker(this);
        this.rotationTracker = new RotationTracker(player.getLocation());
        // Checks load last, so every tracker exists by the time they receive this object.
        this.checks = checkManager.loadChecks(this);
    }

    public double addViolation() {
        return ++violations;
    }

    public void reduce(double amount) {
        // Example: 0.5 violations reduced by 2 gives 0, not -1.5.
        violations = Math.max(0, violations - amount);
    }

    /**
     * Updates the trackers with a client packet, then hands it to each check that is not disabled.
     */
    public void handle(GPacket packet) {
        PositionUpdate position = null;
        RotationUpdate rotation = null;

        if (packet instanceof GPacketPlayClientFlying) {
            final GPacketPlayClientFlying flying = (GPacketPlayClientFlying) packet;
            positionTracker.handle(flying);
            // The rotation and position trackers must run before the emulation tracker, which
            // reads yaw, deltas and lastOnGround from them.
            if (flying.isRotation()) rotationTracker.handle(flying.getYaw(), flying.getPitch());
            // Running before the checks means the first flying packet after a velocity sees
            // getTicksSinceVelocity() == 1.
            velocityTracker.handleFlying();
            exemptTracker.handle(flying);
            // Emulation only replays real moves, because it carries motion from one position to
            // the next.
            if (flying.isPosition()) emulationTracker.handle();

            position = new PositionUpdate(positionTracker.getX(), positionTracker.getY(), positionTracker.getZ(),
                    positionTracker.getDeltaX(), positionTracker.getDeltaY(), positionTracker.getDeltaZ(),
                    flying.isOnGround(), flying.isPosition());
            if (flying.isRotation()) {
                rotation = new RotationUpdate(rotationTracker.getYaw(), rotationTracker.getPitch(),
                        rotationTracker.getDeltaYaw(), rotationTracker.getDeltaPitch());
            }
        } else if (packet instanceof PacketPlayClientBlockPlace) {
            actionTracker.setPlacing(true);
        }

        // A check that implements several interfaces gets the packet first, then the position,
        // then the rotation.
        for (Check check : checks) {
            if (check.isDisabled()) continue;
            if (check instanceof PacketCheck) ((PacketCheck) check).handle(packet);
            if (position != null && check instanceof PositionCheck) ((PositionCheck) check).handle(position);
            if (rotation != null && check instanceof RotationCheck) ((RotationCheck) check).handle(rotation);
        }

        // The flag is cleared only after a flying packet has gone through, so checks on that
        // packet still see a place sent just before it.
        if (position != null) actionTracker.setPlacing(false);
    }
}
