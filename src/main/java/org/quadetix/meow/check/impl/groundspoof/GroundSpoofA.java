/*
 * Flags a position update in which the tracker reports on-ground, the Y coordinate is not a
 * multiple of 1/64, and the server-side ground flag is false. Listed exempt situations skip the
 * check entirely. A flag fails only once the buffer's increased value exceeds 1, and each clean
 * update lowers the buffer by 0.001.
 */
package org.quadetix.meow.check.impl.groundspoof;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PositionCheck;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.exempt.ExemptType;
import org.quadetix.meow.update.PositionUpdate;

@CheckManifest(name = "Ground", type = "Spoof", description = "Checks for ground spoof.")
public final class GroundSpoofA extends Check implements PositionCheck {

	public GroundSpoofA(PlayerData data) {
		super(data);
	}
	
	@Override
	public void handle(PositionUpdate update) {
		if(isExempt(ExemptType.CHUNK, ExemptType.CLIMBABLE, ExemptType.SLIME, ExemptType.BOAT, ExemptType.SLOW)) return;
		final boolean ground = data.getPositionTracker().isOnGround();
		// Y values that sit on the 1/64 grid give a remainder of exactly zero; for example,
		// 64.015625 (64 + 1/64) passes, but 64.02 does not.
		final boolean mathGround = data.getPositionTracker().getY() % (1 / 64D) == 0.0; 
		final boolean serverGround = data.getPositionTracker().isServerGround(); 
		if(ground && !mathGround && !serverGround) {
			if(buffer.increase() > 1) {
				this.fail();
			}
		} else {
			this.buffer.decreaseBy(0.001);
		}
	}
}
