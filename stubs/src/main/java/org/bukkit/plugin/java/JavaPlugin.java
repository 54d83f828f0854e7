// Stand-in for the Bukkit 1.8 API (org.bukkit.plugin.java.JavaPlugin): a plug-in's main class,
// whose log lines go to standard output as "[Name] line".
package org.bukkit.plugin.java;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import lombok.Getter;

import org.bukkit.plugin.Plugin;

@Getter
public abstract class JavaPlugin implements Plugin {
    private final Logger logger = Logger.getAnonymousLogger();

    protected JavaPlugin() {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // The prefix is the class's simple name, whereas Bukkit's plug-in logger uses the
                // name from plugin.yml.
                System.out.println("[" + JavaPlugin.this.getClass().getSimpleName() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }
}
