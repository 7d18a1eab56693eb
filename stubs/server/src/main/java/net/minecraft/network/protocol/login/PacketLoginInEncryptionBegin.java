package net.minecraft.network.protocol.login;

import net.minecraft.network.protocol.Packet;

/** Stand-in for the client's encryption answer: shared secret and verify token, RSA-encrypted. */
public record PacketLoginInEncryptionBegin(byte[] a, byte[] b) implements Packet {
}
