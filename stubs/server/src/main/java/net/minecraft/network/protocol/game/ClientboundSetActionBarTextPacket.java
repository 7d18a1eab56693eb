package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Stand-in for the action bar packet, carrying the text as the client shows it. */
public record ClientboundSetActionBarTextPacket(String text) implements Packet {
}
