package org.bukkit.plugin;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

/** Stand-in for Bukkit's Plugin, with Paper's component logger. */
public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    ComponentLogger getComponentLogger();
}
