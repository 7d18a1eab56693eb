package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

/** Stand-in for Bukkit's Player: name, UUID, and the action bar in Spigot's and Paper's forms. */
public interface Player extends Audience {
    String getName();

    UUID getUniqueId();

    Spigot spigot();

    /** Spigot's BungeeCord-chat messages; the server's player overrides it. */
    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
