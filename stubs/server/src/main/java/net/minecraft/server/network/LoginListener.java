package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import io.netty.channel.ChannelFutureListener;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Cipher;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.login.PacketLoginInEncryptionBegin;
import net.minecraft.network.protocol.login.PacketLoginInStart;
import net.minecraft.network.protocol.login.PacketLoginOutDisconnect;
import net.minecraft.network.protocol.login.PacketLoginOutSuccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.MinecraftEncryption;

/**
 * Stand-in for the 1.20.1 login listener of an offline-mode server, under the member names
 * TrueUUID's LoginSeams bind to: state (h), profile (j), verify token (e), server (f), the hello
 * (a), disconnect, and the KEY step, which asks Mojang whether the client joined its session.
 */
public final class LoginListener implements PacketListener {
    public enum EnumProtocolState {
        HELLO,
        KEY,
        ACCEPTED;

        /** The obfuscated name under which the server reaches KEY. */
        static final EnumProtocolState b = KEY;
    }

    final byte[] e = new byte[4];
    final MinecraftServer f;
    EnumProtocolState h = EnumProtocolState.HELLO;
    GameProfile j;
    private final NetworkManager connection;

    public LoginListener(MinecraftServer server, NetworkManager connection) {
        this.f = server;
        this.connection = connection;
        new SecureRandom().nextBytes(e);
    }

    @Override
    public void handle(Packet packet) {
        if (packet instanceof PacketLoginInStart start) {
            a(start);
        } else if (packet instanceof PacketLoginInEncryptionBegin key) {
            key(key);
        } else {
            // The server sends no login query of its own, so no answer is expected.
            disconnect("Unexpected custom data from client");
        }
    }

    /** Offline mode: the spoofed UUID and properties when set, else the offline UUID of the name. */
    public void a(PacketLoginInStart packet) {
        if (h != EnumProtocolState.HELLO) {
            disconnect("Unexpected hello packet");
            return;
        }
        UUID uuid = connection.spoofedUUID != null ? connection.spoofedUUID
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + packet.a()).getBytes(StandardCharsets.UTF_8));
        j = new GameProfile(uuid, packet.a());
        if (connection.spoofedProfile != null) {
            for (Property property : connection.spoofedProfile) {
                j.getProperties().put(property.getName(), property);
            }
        }
        accept();
    }

    private void key(PacketLoginInEncryptionBegin packet) {
        if (h != EnumProtocolState.KEY) {
            disconnect("Unexpected key packet");
            return;
        }
        Optional<GameProfile> joined;
        try {
            KeyPair keys = f.L();
            if (!Arrays.equals(e, MinecraftEncryption.cipher(Cipher.DECRYPT_MODE, keys.getPrivate(), packet.b()))) {
                disconnect("Protocol error");
                return;
            }
            byte[] secret = MinecraftEncryption.cipher(Cipher.DECRYPT_MODE, keys.getPrivate(), packet.a());
            joined = f.mojang().hasJoined(j.getName(), MinecraftEncryption.serverHash("", secret, keys.getPublic()));
        } catch (GeneralSecurityException | IllegalStateException failure) {
            disconnect("Authentication servers are down. Please try again later, sorry!");
            return;
        }
        if (joined.isEmpty()) {
            disconnect("Failed to verify username!");
            return;
        }
        j = joined.get();
        accept();
    }

    private void accept() {
        h = EnumProtocolState.ACCEPTED;
        connection.a(new PacketLoginOutSuccess(j));
        f.server.join(connection.m, j);
    }

    public void disconnect(String reason) {
        connection.m.writeAndFlush(new PacketLoginOutDisconnect(reason)).addListener(ChannelFutureListener.CLOSE);
    }
}
