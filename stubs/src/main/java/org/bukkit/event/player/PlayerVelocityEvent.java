// Stand-in for the Bukkit 1.8 API (org.bukkit.event.player.PlayerVelocityEvent).
package org.bukkit.event.player;

import lombok.Getter;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Not cancellable, and the velocity cannot be changed here, unlike Bukkit's.
 */
@Getter
public class PlayerVelocityEvent extends PlayerEvent {
    private final Vector velocity;

    public PlayerVelocityEvent(Player player, Vector velocity) {
        super(player);
        this.velocity = velocity;
    }
}
