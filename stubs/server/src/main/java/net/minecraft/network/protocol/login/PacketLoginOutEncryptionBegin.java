package net.minecraft.network.protocol.login;

import net.minecraft.network.protocol.Packet;

/** Stand-in for the encryption request: server id, encoded public key and verify token. */
public record PacketLoginOutEncryptionBegin(String a, byte[] b, byte[] c) implements Packet {
}
