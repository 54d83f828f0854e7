// Stand-in for the Bukkit 1.8 API (org.bukkit.plugin.Plugin).
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    /**
     * Only getLogger is declared here; Bukkit's Plugin interface has many more methods.
     */
    Logger getLogger();
}
