// Stand-in for the Bukkit 1.8 API (org.bukkit.potion.PotionEffectType): the effects the plug-in reads.
package org.bukkit.potion;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class PotionEffectType {
    /**
     * Only three of Bukkit's effect types are defined here.
     */
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType SLOW = new PotionEffectType("SLOW");
    public static final PotionEffectType JUMP = new PotionEffectType("JUMP");

    private final String name;
}
