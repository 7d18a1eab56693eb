package com.comphenix.protocol.injector;

import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.injector.netty.channel.NettyChannelInjector;
import com.comphenix.protocol.injector.temporary.TemporaryPlayerFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

/**
 * Stand-in for ProtocolLib's packet manager: through the server channel's pipeline it puts an
 * injector first in each new connection's pipeline, and it runs the listeners for the packets
 * those injectors receive.
 */
public final class PacketFilterManager implements ProtocolManager {
    private final List<PacketAdapter> listeners = new CopyOnWriteArrayList<>();

    public PacketFilterManager(Channel serverChannel) {
        serverChannel.pipeline().addFirst("protocol_lib_server", new Acceptor());
    }

    @Override
    public void addPacketListener(PacketAdapter listener) {
        listeners.add(listener);
    }

    @Override
    public void receiveClientPacket(Player sender, PacketContainer packet, boolean filters) {
        TemporaryPlayerFactory.getInjectorFromPlayer(sender).receive(packet.getHandle(), filters);
    }

    /** Runs the listeners of the event's type; false when one of them cancelled it. */
    public boolean received(PacketEvent event) {
        for (PacketAdapter listener : listeners) {
            if (listener.getTypes().contains(event.getPacketType())) {
                listener.onPacketReceiving(event);
            }
        }
        return !event.isCancelled();
    }

    @ChannelHandler.Sharable
    private final class Acceptor extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext context, Object connection) {
            ((Channel) connection).pipeline().addFirst("protocol_lib_inbound",
                    new NettyChannelInjector(PacketFilterManager.this));
            context.fireChannelRead(connection);
        }
    }
}
