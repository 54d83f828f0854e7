/*
 * Gives the movement speed attribute, which EmulationTracker scales into ground acceleration.
 */
package org.quadetix.meow.util.player;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.quadetix.meow.data.PlayerData;

public final class PlayerUtil {
    private PlayerUtil() {
    }

    /**
     * The movement speed attribute, with the game's values: 0.1, x1.3 sprinting, +20% a Speed
     * level, -15% a Slowness level, each multiplying, cast to float as the game does.
     */
    public static double getAttributeSpeed(PlayerData data, boolean sprinting) {
        double speed = 0.10000000149011612;
        if (sprinting) speed *= 1 + 0.30000001192092896;
        for (PotionEffect effect : data.getPlayer().getActivePotionEffects()) {
            if (effect.getType().equals(PotionEffectType.SPEED)) speed *= 1 + 0.20000000298023224 * (effect.getAmplifier() + 1);
            if (effect.getType().equals(PotionEffectType.SLOW)) speed *= 1 - 0.15000000596046448 * (effect.getAmplifier() + 1);
        }
        return (float) speed;
    }
}
