// Stand-in for the Bukkit 1.8 API (org.bukkit.event.Listener).
package org.bukkit.event;

public interface Listener {
}
