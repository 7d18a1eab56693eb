package org.bukkit;

import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's static access to the running server. */
public final class Bukkit {
    private static volatile Server server;

    public static Server getServer() {
        return server;
    }

    /** The stand-in server sets itself here as it starts; a later server replaces an earlier one. */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    private Bukkit() {
    }
}
