// Stand-in for the Bukkit 1.8 API (org.bukkit.event.HandlerList): unregisters a listener from the
// running server's plugin manager.
package org.bukkit.event;

import org.bukkit.Bukkit;

public class HandlerList {
    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterAll(listener);
    }
}
