package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Set;

import org.bukkit.plugin.Plugin;

/** Stand-in for ProtocolLib's listener base: it receives the packets of the types it names. */
public abstract class PacketAdapter {
    private final Set<PacketType> types;

    protected PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        this.types = Set.of(types);
    }

    public void onPacketReceiving(PacketEvent event) {
    }

    public final Set<PacketType> getTypes() {
        return types;
    }
}
