package net.minecraft.network.protocol.login;

import net.minecraft.network.protocol.Packet;

/** Stand-in for a login disconnect with its reason. */
public record PacketLoginOutDisconnect(String a) implements Packet {
}
