package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

/** Stand-in for Minecraft's packet buffer: a ByteBuf over the bytes it wraps. */
@SuppressWarnings("deprecation")
public final class PacketDataSerializer extends DuplicatedByteBuf {
    public PacketDataSerializer(ByteBuf buffer) {
        super(buffer);
    }
}
