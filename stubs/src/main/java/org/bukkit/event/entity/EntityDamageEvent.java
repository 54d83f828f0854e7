// Stand-in for the Bukkit 1.8 API (org.bukkit.event.entity.EntityDamageEvent).
package org.bukkit.event.entity;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Fixed damage and no cancelling here, unlike Bukkit's.
 */
@Getter
@RequiredArgsConstructor
public class EntityDamageEvent extends Event {
    private final Entity entity;
    private final DamageCause cause;
    private final double damage;

    public enum DamageCause {
        ENTITY_ATTACK, FALL, BLOCK_EXPLOSION, ENTITY_EXPLOSION
    }
}
