package org.bukkit.configuration;

/** Stand-in for Bukkit's configuration section: typed reads by dotted path. */
public interface ConfigurationSection {
    boolean isBoolean(String path);

    boolean getBoolean(String path);
}
