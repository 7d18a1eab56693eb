package net.minecraft.network.protocol.login;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.Packet;

/** Stand-in for the login success: the profile the player joins with. */
public record PacketLoginOutSuccess(GameProfile a) implements Packet {
}
