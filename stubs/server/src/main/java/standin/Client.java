package standin;

import com.mojang.authlib.GameProfile;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.login.PacketLoginInCustomPayload;
import net.minecraft.network.protocol.login.PacketLoginInEncryptionBegin;
import net.minecraft.network.protocol.login.PacketLoginInStart;
import net.minecraft.network.protocol.login.PacketLoginOutCustomPayload;
import net.minecraft.network.protocol.login.PacketLoginOutDisconnect;
import net.minecraft.network.protocol.login.PacketLoginOutEncryptionBegin;
import net.minecraft.network.protocol.login.PacketLoginOutSuccess;
import net.minecraft.util.MinecraftEncryption;

import org.bukkit.craftbukkit.v1_20_R1.CraftServer;

/**
 * Stand-in for a Minecraft 1.20.1 client logging in to the stand-in server, not a real client:
 * PREMIUM is a vanilla client signed in to the account of its name, OFFLINE one signed in to
 * nothing, and ASSISTED one with the TrueUUID client part, which answers the trueuuid:auth query
 * once it has joined Mojang's session with the server id it was sent.
 */
public final class Client extends SimpleChannelInboundHandler<Packet> {
    public enum Kind {
        PREMIUM,
        OFFLINE,
        ASSISTED
    }

    /** The profile it joined with and the action bar it was shown, else why it was refused. */
    public record Result(GameProfile profile, String actionBar, String disconnect, Channel channel) {
    }

    private static final EventLoopGroup GROUP = new DefaultEventLoopGroup(1, new DefaultThreadFactory("client", true));

    private final String name;
    private final Kind kind;
    private final Mojang mojang;
    private final CompletableFuture<Result> result = new CompletableFuture<>();
    private GameProfile profile;

    private Client(String name, Kind kind, Mojang mojang) {
        this.name = name;
        this.kind = kind;
        this.mojang = mojang;
    }

    public static Result login(CraftServer server, String name, Kind kind) throws Exception {
        Client client = new Client(name, kind, server.getServer().mojang());
        // The login start carries no UUID, where a 1.20.1 client sends its profile's; packets pass
        // as objects over a Netty local channel, never framed, compressed or encrypted as on a
        // real connection.
        new Bootstrap().group(GROUP).channel(LocalChannel.class).handler(client)
                .connect(server.getServer().serverChannel().localAddress()).sync().channel()
                .writeAndFlush(new PacketLoginInStart(name, Optional.empty()));
        return client.result.get(10, TimeUnit.SECONDS);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Packet packet) throws Exception {
        if (packet instanceof PacketLoginOutCustomPayload query) {
            // A vanilla client answers every login query without a payload.
            boolean joined = kind == Kind.ASSISTED && query.b().id().equals("trueuuid:auth")
                    && mojang.join(name, query.c().toString(StandardCharsets.UTF_8));
            context.writeAndFlush(new PacketLoginInCustomPayload(query.a(),
                    joined ? new PacketDataSerializer(Unpooled.EMPTY_BUFFER) : null));
        } else if (packet instanceof PacketLoginOutEncryptionBegin request) {
            byte[] secret = new byte[16];
            new SecureRandom().nextBytes(secret);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(request.b()));
            // A real client disconnects when it cannot join the session; here PREMIUM ignores the
            // join result and OFFLINE never joins, yet both still answer the request.
            if (kind == Kind.PREMIUM) {
                mojang.join(name, MinecraftEncryption.serverHash(request.a(), secret, key));
            }
            context.writeAndFlush(new PacketLoginInEncryptionBegin(
                    MinecraftEncryption.cipher(Cipher.ENCRYPT_MODE, key, secret),
                    MinecraftEncryption.cipher(Cipher.ENCRYPT_MODE, key, request.c())));
        } else if (packet instanceof PacketLoginOutSuccess success) {
            profile = success.a();
        } else if (packet instanceof ClientboundSetActionBarTextPacket actionBar) {
            result.complete(new Result(profile, actionBar.text(), null, context.channel()));
        } else if (packet instanceof PacketLoginOutDisconnect disconnect) {
            result.complete(new Result(null, null, disconnect.a(), context.channel()));
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        result.complete(new Result(profile, null, "connection closed", context.channel()));
    }
}
