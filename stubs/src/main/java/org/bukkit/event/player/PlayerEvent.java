// Stand-in for the Bukkit 1.8 API (org.bukkit.event.player.PlayerEvent).
package org.bukkit.event.player;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

@Getter
@RequiredArgsConstructor
public abstract class PlayerEvent extends Event {
    /**
     * Private and final here, unlike Bukkit, where this field is protected and subclasses may
     * reassign it.
     */
    private final Player player;
}
