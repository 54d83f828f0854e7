// Stand-in for the Bukkit 1.8 API (org.bukkit.event.player.PlayerTeleportEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * No from, to, cause or cancelling here, unlike Bukkit's.
 */
public class PlayerTeleportEvent extends PlayerEvent {
    public PlayerTeleportEvent(Player player) {
        super(player);
    }
}
