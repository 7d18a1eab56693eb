package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/** Stand-in for Bukkit's Server as Spigot and Paper 1.20.1 expose it to these plug-ins. */
public interface Server {
    String getBukkitVersion();

    CommandSender getConsoleSender();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    void shutdown();

    Spigot spigot();

    /** spigot.yml, and on Paper its global configuration, as loaded by the server. */
    final class Spigot {
        private final YamlConfiguration config;
        private final YamlConfiguration paperConfig;

        public Spigot(YamlConfiguration config, YamlConfiguration paperConfig) {
            this.config = config;
            this.paperConfig = paperConfig;
        }

        public YamlConfiguration getConfig() {
            return config;
        }

        public YamlConfiguration getPaperConfig() {
            return paperConfig;
        }
    }
}
