package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

/** Stand-in for the listener that handles a connection's packets in its current phase. */
public interface PacketListener {
    void handle(Packet packet);
}
