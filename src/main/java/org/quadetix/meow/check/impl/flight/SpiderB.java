package org.quadetix.meow.check.impl.flight;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientFlying;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;

/**
 * Flags a streak of rising movement next to a wall with no block in the two blocks under the
 * player. Jumps, climbables, liquids, sneaking and flight are excluded.
 */
@CheckManifest(name = "Spider", type = "Jump", description = "Detects upward wall clipping")
public final class SpiderB extends Check implements PacketCheck {

	private int spiderTicks = 0;
	private boolean wasOnGround = false;
	private int jumpTicks = 0;
	private double lastY = 0.0;

	public SpiderB(PlayerData data) {
		super(data);
	}

	@Override
	public void handle(final GPacket packet) {
		if (!(packet instanceof PacketPlayClientFlying))
			return;

		Player player = data.getPlayer();

		// Skip if player has creative-like conditions
		if (player.getAllowFlight() ||
				player.isFlying() ||
				player.getGameMode() == GameMode.CREATIVE ||
				player.getGameMode() == GameMode.SPECTATOR) {
			reset();
			return;
		}

		double deltaY = data.getPositionTracker().getDeltaY();
		double currentY = player.getLocation().getY();

		// Track jumps to avoid false positives
		if (wasOnGround && !player.isOnGround() && deltaY > 0.4) {
			jumpTicks = 20; // Skip checks for the next 20 movement packets
		}

		// Reduce jump state
		if (jumpTicks > 0) {
			jumpTicks--;
		}

		// Don't check falling
		if (deltaY <= 0) {
			spiderTicks = 0;
			wasOnGround = player.isOnGround();
			lastY = currentY;
			return;
		}

		// Allow some movement during/after jump
		if (jumpTicks > 0) {
			wasOnGround = player.isOnGround();
			lastY = currentY;
			return;
		}

		// Skip check if sneaking near wall (legitimate)
		if (player.isSneaking() && isNextToWall(player)) {
			spiderTicks = 0;
			wasOnGround = player.isOnGround();
			lastY = currentY;
			return;
		}

		// Check for ladders, vines, liquids
		if (player.getLocation().getBlock().getType().name().contains("LADDER") ||
				player.getLocation().getBlock().getType().name().contains("VINE") ||
				player.getLocation().getBlock().isLiquid()) {
			reset();
			wasOnGround = player.isOnGround();
			lastY = currentY;
			return;
		}

		// Check for normal jump
		if (Math.abs(deltaY - 0.42) < 0.02) {
			spiderTicks = 0;
			wasOnGround = player.isOnGround();
			lastY = currentY;
			return;
		}

		// Core detection: continuous upward movement near walls
		if (!isBlockUnder(player) && isNextToWall(player)) {
			// Count ticks with upward movement in the suspicious range
			if (isConsistentUpwardMovement(deltaY)) {
				spiderTicks++;
			} else {
				spiderTicks = Math.max(0, spiderTicks - 1);
			}
		} else {
			spiderTicks = Math.max(0, spiderTicks - 1);
		}

		// Five net matching packets are needed, because each non-matching rise only subtracts one.
		// The counter restarts at zero after a flag.
		if (spiderTicks >= 5) {
			fail("SpiderB detected: Clipping up wall with deltaY=" + deltaY + ", spiderTicks=" + spiderTicks);
			spiderTicks = 0;
		}

		wasOnGround = player.isOnGround();
		lastY = currentY;
	}

	private boolean isConsistentUpwardMovement(double deltaY) {
		// Medium-range upward movement (0.05-0.5)
		return deltaY > 0.05 && deltaY < 0.5;
	}

	private void reset() {
		spiderTicks = 0;
		jumpTicks = 0;
	}

	/**
	 * Samples 0.4 blocks out along the four axis directions only, at the block row of the feet.
	 * Diagonal neighbours are not checked.
	 */
	private boolean isNextToWall(Player player) {
		Vector loc = player.getLocation().toVector();
		double y = player.getLocation().getY();

		// Check horizontal blocks at player level
		Vector[] directions = {
				new Vector(0.4, 0, 0),
				new Vector(-0.4, 0, 0),
				new Vector(0, 0, 0.4),
				new Vector(0, 0, -0.4)
		};

		for (Vector dir : directions) {
			Vector checkPos = loc.clone().add(dir);
			Block b = player.getWorld().getBlockAt(checkPos.getBlockX(), (int) y, checkPos.getBlockZ());
			if (b.getType().isSolid()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Looks only at the two blocks directly below the feet block, in the player's own column.
	 */
	private boolean isBlockUnder(Player player) {
		Vector loc = player.getLocation().toVector();

		// Check the two blocks below the player
		for (int i = 1; i <= 2; i++) {
			Block b = player.getWorld().getBlockAt(
					loc.getBlockX(),
					loc.getBlockY() - i,
					loc.getBlockZ()
					);
			if (b.getType().isSolid()) {
				return true;
			}
		}

		return false;
	}
}
