package net.minecraft.network.protocol;

/**
 * Stand-in for a Minecraft packet. The stand-in client and server pass packets as objects over
 * Netty's in-VM transport, so none is encoded.
 */
public interface Packet {
}
