package net.minecraft.network.protocol.login;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;

/** Stand-in for a login query's answer: its transaction id and payload, null when not understood. */
public record PacketLoginInCustomPayload(int a, PacketDataSerializer c) implements Packet {
}
