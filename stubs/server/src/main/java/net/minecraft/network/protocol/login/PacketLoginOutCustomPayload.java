package net.minecraft.network.protocol.login;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.MinecraftKey;

/** Stand-in for a login query: transaction id, channel and payload. */
public record PacketLoginOutCustomPayload(int a, MinecraftKey b, PacketDataSerializer c) implements Packet {
}
