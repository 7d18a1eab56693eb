package com.comphenix.protocol.injector.netty.channel;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.injector.PacketFilterManager;
import com.comphenix.protocol.injector.temporary.TemporaryPlayerFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.bukkit.entity.Player;

/**
 * Stand-in for ProtocolLib's channel injector: first in a connection's pipeline, it holds the
 * server's network manager and the connection's temporary player, and passes each received login
 * packet through the listeners.
 */
public final class NettyChannelInjector extends ChannelInboundHandlerAdapter {
    private final PacketFilterManager manager;
    private final Player player = TemporaryPlayerFactory.createTemporaryPlayer(this);
    private volatile Object networkManager;
    private volatile ChannelHandlerContext context;

    public NettyChannelInjector(PacketFilterManager manager) {
        this.manager = manager;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext context) {
        this.context = context;
    }

    @Override
    public void channelActive(ChannelHandlerContext context) {
        // The server adds its handler after this one, so it is there once the channel is active.
        networkManager = context.pipeline().get("packet_handler");
        context.fireChannelActive();
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object packet) {
        PacketType type = PacketType.fromHandle(packet);
        if (type == null || manager.received(new PacketEvent(new PacketContainer(type, packet), player))) {
            context.fireChannelRead(packet);
        }
    }

    /** Passes a packet on to the server on the channel's event loop, filtered or not. */
    public void receive(Object packet, boolean filters) {
        context.executor().execute(() -> {
            if (filters) {
                channelRead(context, packet);
            } else {
                context.fireChannelRead(packet);
            }
        });
    }
}
