package org.quadetix.meow.util.player;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.quadetix.meow.data.PlayerData;

public final class PlayerUtil {
    private PlayerUtil() {
    }

    /**
     * The movement speed attribute: 0.1, x1.3 sprinting, +20% a Speed level, -15% a Slowness level.
     */
    public static double getAttributeSpeed(PlayerData data, boolean sprinting) {
        double speed = sprinting ? 0.1 * 1.3 : 0.1;
        for (PotionEffect effect : data.getPlayer().getActivePotionEffects()) {
            if (effect.getType().equals(PotionEffectType.SPEED)) speed *= 1 + 0.2 * (effect.getAmplifier() + 1);
            if (effect.getType().equals(PotionEffectType.SLOW)) speed *= 1 - 0.15 * (effect.getAmplifier() + 1);
        }
        return speed;
    }
}
