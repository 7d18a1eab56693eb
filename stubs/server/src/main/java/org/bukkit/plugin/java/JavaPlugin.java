package org.bukkit.plugin.java;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in for Bukkit's JavaPlugin, the base of every plug-in main class. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private ClassLoader classLoader;

    /** Called by the stand-in loader, where Bukkit's class loader initialises a plug-in. */
    public final void init(Server server, PluginDescriptionFile description, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.classLoader = classLoader;
    }

    public void onEnable() {
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    protected final ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public ComponentLogger getComponentLogger() {
        return ComponentLogger.logger(getName());
    }
}
