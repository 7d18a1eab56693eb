package org.bukkit.craftbukkit.v1_20_R1.entity;

import com.mojang.authlib.GameProfile;

import io.netty.channel.Channel;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;

import org.bukkit.entity.Player;

/** Stand-in for CraftBukkit's player: a joined profile whose action bar goes to its client. */
public final class CraftPlayer implements Player {
    private final GameProfile profile;
    private final Channel channel;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            // Throws for chat and system positions, which a real Spigot player shows.
            if (position != ChatMessageType.ACTION_BAR) {
                throw new UnsupportedOperationException("the stand-in shows the action bar only");
            }
            actionBar(BaseComponent.toPlainText(components));
        }
    };

    public CraftPlayer(GameProfile profile, Channel channel) {
        this.profile = profile;
        this.channel = channel;
    }

    @Override
    public String getName() {
        return profile.getName();
    }

    @Override
    public UUID getUniqueId() {
        return profile.getId();
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public void sendActionBar(Component message) {
        actionBar(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /**
     * Sends plain text, dropping the colours and styles that the real server keeps.
     */
    private void actionBar(String text) {
        channel.writeAndFlush(new ClientboundSetActionBarTextPacket(text));
    }
}
