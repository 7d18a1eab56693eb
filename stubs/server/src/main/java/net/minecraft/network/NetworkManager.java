package net.minecraft.network;

import com.mojang.authlib.properties.Property;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.LoginListener;

/**
 * Stand-in for a 1.20.1 connection under the member names TrueUUID's LoginSeams bind to: its
 * channel (m), its listener (j), sending (a), and the spoofed UUID and properties that Spigot
 * lets a proxy or a plug-in set before the hello.
 */
public final class NetworkManager extends SimpleChannelInboundHandler<Packet> {
    public final Channel m;
    public UUID spoofedUUID;
    public Property[] spoofedProfile;
    private final PacketListener listener;

    public NetworkManager(MinecraftServer server, Channel channel) {
        this.m = channel;
        this.listener = new LoginListener(server, this);
    }

    public PacketListener j() {
        return listener;
    }

    public void a(Packet packet) {
        m.writeAndFlush(packet);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Packet packet) {
        listener.handle(packet);
    }
}
