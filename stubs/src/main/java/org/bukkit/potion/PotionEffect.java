// Stand-in for the Bukkit 1.8 API (org.bukkit.potion.PotionEffect).
package org.bukkit.potion;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * No ambient flag is held here, unlike Bukkit's PotionEffect.
 */
@Getter
@AllArgsConstructor
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
}
