package org.quadetix.meow.check.impl.flight;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PositionCheck;
import org.quadetix.meow.data.PlayerData;
import org.quadetix.meow.exempt.ExemptType;
import org.quadetix.meow.update.PositionUpdate;

@CheckManifest(name = "Flight", type = "Ascension", description = "Detects rising higher above the last ground than a jump allows.")
public final class FlightC extends Check implements PositionCheck {

    private double groundY = Double.NaN;

    public FlightC(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final PositionUpdate update) {
        if (!update.isPosition()) return;

        final boolean ground = data.getPositionTracker().isOnGround()
                || data.getPositionTracker().isServerGround();
        final boolean exempt = isExempt(ExemptType.FLIGHT, ExemptType.VEHICLE, ExemptType.LIQUID,
                ExemptType.CLIMBABLE, ExemptType.WEB, ExemptType.SLIME, ExemptType.TELEPORT,
                ExemptType.VELOCITY, ExemptType.PISTON, ExemptType.UNDER_BLOCK);

        // Exempt moves also move the reference, so a rise they allowed is not counted later.
        if (ground || exempt || Double.isNaN(groundY)) {
            groundY = update.getY();
            return;
        }

        final double rise = update.getY() - groundY;
        final double limit = 1.25 + 0.5 * getJumpLevel();

        if (rise > limit) {
            fail("r: %s, m: %s", rise, limit);
        }
    }

    private int getJumpLevel() {
        for (final PotionEffect effect : player.getActivePotionEffects()) {
            if (effect.getType().equals(PotionEffectType.JUMP)) {
                return effect.getAmplifier() + 1;
            }
        }
        return 0;
    }
}
