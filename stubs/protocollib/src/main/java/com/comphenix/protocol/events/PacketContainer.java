package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

/** Stand-in for ProtocolLib's wrapper of one server packet. */
public final class PacketContainer {
    private final PacketType type;
    private final Object handle;

    public PacketContainer(PacketType type, Object handle) {
        this.type = type;
        this.handle = handle;
    }

    public PacketType getType() {
        return type;
    }

    public Object getHandle() {
        return handle;
    }
}
