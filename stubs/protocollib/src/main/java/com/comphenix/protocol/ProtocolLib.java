package com.comphenix.protocol;

import com.comphenix.protocol.injector.PacketFilterManager;

import org.bukkit.craftbukkit.v1_20_R1.CraftServer;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the ProtocolLib 5.1 plug-in, not the real one: on enable it hooks the server's new
 * login connections. Its version is its plugin.yml's, or the system property protocollib.version
 * for a try.
 */
public final class ProtocolLib extends JavaPlugin {
    @Override
    public PluginDescriptionFile getDescription() {
        PluginDescriptionFile description = super.getDescription();
        String version = System.getProperty("protocollib.version");
        return version == null ? description : new PluginDescriptionFile(
                description.getName(), version, description.getMain(), description.getDepend());
    }

    @Override
    public void onEnable() {
        ProtocolLibrary.manager = new PacketFilterManager(((CraftServer) getServer()).getServer().serverChannel());
    }
}
