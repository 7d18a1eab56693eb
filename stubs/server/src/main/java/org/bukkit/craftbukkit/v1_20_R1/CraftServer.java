package org.bukkit.craftbukkit.v1_20_R1;

import com.mojang.authlib.GameProfile;

import io.netty.channel.Channel;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.ansi.ANSIComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.minecraft.server.MinecraftServer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

import standin.Mojang;

/**
 * Stand-in for CraftBukkit's server on Spigot or Paper 1.20.1 in offline mode, not the real
 * server: its Bukkit version, spigot.yml and Paper settings, plug-ins, events and services, a
 * console that prints colours as ANSI, and the Minecraft server whose logins place players.
 */
public final class CraftServer implements Server {
    private final YamlConfiguration spigotConfig = new YamlConfiguration();
    private final YamlConfiguration paperConfig = new YamlConfiguration();
    private final Spigot spigot = new Spigot(spigotConfig, paperConfig);
    private final CommandSender console = new Console();
    private final PluginManager pluginManager;
    private final ServicesManager servicesManager = new ServicesManager();
    private final MinecraftServer server;
    private volatile boolean stopped;

    /**
     * Plug-ins load through libraries, the server's class path, which holds the Paper marker on a
     * Paper run alone.
     */
    public CraftServer(Mojang mojang, ClassLoader libraries) {
        spigotConfig.set("settings.bungeecord", false);
        paperConfig.set("proxies.velocity.enabled", false);
        pluginManager = new PluginManager(this, libraries);
        Bukkit.setServer(this);
        server = new MinecraftServer(this, mojang);
    }

    @Override
    public String getBukkitVersion() {
        return "1.20.1-R0.1-SNAPSHOT";
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void shutdown() {
        if (!stopped) {
            stopped = true;
            console.sendMessage("Stopping server");
            server.stop();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Places a player who logged in: PlayerJoinEvent now, PlayerQuitEvent once it disconnects. */
    public void join(Channel channel, GameProfile profile) {
        Player player = new CraftPlayer(profile, channel);
        channel.closeFuture().addListener(closed -> pluginManager.callEvent(new PlayerQuitEvent(player)));
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Renders legacy codes and components as ANSI colours, as CraftBukkit's console does. */
    private static final class Console implements CommandSender {
        @Override
        public void sendMessage(String message) {
            sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println(ANSIComponentSerializer.ansi().serialize(message));
        }
    }
}
