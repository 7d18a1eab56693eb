package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;

import org.bukkit.entity.Player;

/** Stand-in for ProtocolLib's packet manager interface. */
public interface ProtocolManager {
    void addPacketListener(PacketAdapter listener);

    /** Hands a packet to the server as if the client had sent it; through the listeners if filters. */
    void receiveClientPacket(Player sender, PacketContainer packet, boolean filters);
}
