package net.minecraft.network.protocol.login;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

/** Stand-in for the client's login start: the name (a) and its UUID hint (c). */
public record PacketLoginInStart(String a, Optional<UUID> c) implements Packet {
}
