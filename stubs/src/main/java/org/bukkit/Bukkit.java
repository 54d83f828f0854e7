// Stand-in for the Bukkit 1.8 API (org.bukkit.Bukkit): the members the plug-in calls.
package org.bukkit;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    /**
     * Replaceable here; Bukkit's setServer throws once a server is set.
     */
    @Getter
    @Setter
    private static Server server;

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
