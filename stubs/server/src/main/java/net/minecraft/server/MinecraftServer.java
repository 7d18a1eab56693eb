package net.minecraft.server;

import com.mojang.authlib.GameProfileRepository;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalServerChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import net.minecraft.network.NetworkManager;

import org.bukkit.craftbukkit.v1_20_R1.CraftServer;

import standin.Mojang;

/**
 * Stand-in for the 1.20.1 Minecraft server in offline mode, under the member names TrueUUID's
 * LoginSeams bind to: its key pair (L), its profile repository (ao), and a listening channel on
 * Netty's in-VM transport whose connections start in the login listener.
 */
public final class MinecraftServer {
    public final CraftServer server;
    private final Mojang mojang;
    private final KeyPair keys;
    private final EventLoopGroup group = new DefaultEventLoopGroup(2, new DefaultThreadFactory("Netty Server IO", true));
    private final Channel channel;

    public MinecraftServer(CraftServer server, Mojang mojang) {
        this.server = server;
        this.mojang = mojang;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
        channel = new ServerBootstrap().group(group).channel(LocalServerChannel.class)
                .childHandler(new ChannelInitializer<>() {
                    @Override
                    protected void initChannel(Channel connection) {
                        connection.pipeline().addLast("packet_handler",
                                new NetworkManager(MinecraftServer.this, connection));
                    }
                })
                .bind(LocalAddress.ANY).syncUninterruptibly().channel();
    }

    public KeyPair L() {
        return keys;
    }

    public GameProfileRepository ao() {
        return mojang;
    }

    public Mojang mojang() {
        return mojang;
    }

    /** The listening channel, where ProtocolLib hooks new connections as on a real server. */
    public Channel serverChannel() {
        return channel;
    }

    public void stop() {
        channel.close().syncUninterruptibly();
        group.shutdownGracefully();
    }
}
