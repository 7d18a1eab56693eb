/*
 * Runs whole logins against the Spigot plugin class started through StandInServer. Client kinds
 * PREMIUM, OFFLINE and ASSISTED take LoginFlow's native and assisted paths, and each result gives
 * the joined profile, the disconnect text or the action bar. Further tests cover Mojang being
 * unreachable, how long the API and callbacks know a player, an answer to a foreign query, a
 * session server that fails or names another account, and a direct unit check of
 * LoginBridge.classifyProfileLookup.
 */
package cn.evtenex.trueuuid.craftbukkit.v1_20_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtenex.trueuuid.api.AccountStatus;
import cn.evtenex.trueuuid.protocol.SessionServer;
import cn.evtenex.trueuuid.server.AuthenticatedIdentity;
import cn.evtenex.trueuuid.server.AuthorityResult;
import cn.evtenex.trueuuid.spigot.v1_20_1.TrueuuidSpigotPlugin;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.local.LocalChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.protocol.login.PacketLoginInCustomPayload;
import net.minecraft.network.protocol.login.PacketLoginInStart;
import net.minecraft.network.protocol.login.PacketLoginOutCustomPayload;
import net.minecraft.network.protocol.login.PacketLoginOutDisconnect;

import org.junit.jupiter.api.Test;

import standin.Client;

/** Logins on the Spigot build as the stand-in server enables it; Mojang knows Alice and Carol. */
class LoginFlowTest {
    @Test
    void premiumVanillaClientJoinsWithItsMojangUuid() throws Exception {
        try (StandInServer started = StandInServer.start(TrueuuidSpigotPlugin.class, true, server -> { })) {
            // Alice is known to Mojang, so decideNative gets PremiumProfile and hands the login to
            // the server's own KEY step.
            Client.Result alice = started.login("Alice", Client.Kind.PREMIUM);
            UUID mojangId = started.mojang().account("Alice").orElseThrow().getId();
            // The joined profile carries the Mojang UUID rather than an offline one.
            assertEquals(mojangId, alice.profile().getId());
            assertEquals(AccountStatus.PREMIUM, started.api().statusOf(mojangId));
            assertEquals("TrueUUID · Premium account verified", alice.actionBar());
        }
    }

    @Test
    void offlineClientWithAnUnknownNameJoinsOffline() throws Exception {
        try (StandInServer started = StandInServer.start(TrueuuidSpigotPlugin.class, true, server -> { })) {
            Client.Result bob = started.login("bob", Client.Kind.OFFLINE);
            // The offline UUID is the name-based UUID of "OfflinePlayer:bob". The server assigns
            // it after decideNative replays the held start for a DefinitelyAbsent name.
            UUID offlineId = UUID.nameUUIDFromBytes("OfflinePlayer:bob".getBytes(StandardCharsets.UTF_8));
            assertEquals(offlineId, bob.profile().getId());
            assertEquals(AccountStatus.OFFLINE, started.api().statusOf(offlineId));
            assertEquals("TrueUUID · Offline account", bob.actionBar());
        }
    }

    @Test
    void vanillaClientWithAPremiumNameButNotItsAccountIsRefused() throws Exception {
        try (StandInServer started = StandInServer.start(TrueuuidSpigotPlugin.class, true, server -> { })) {
            // Carol is premium, so the native path starts the server's Mojang check. An offline
            // client fails that check and gets the server's own refusal, not a TrueUUID message.
            Client.Result carol = started.login("Carol", Client.Kind.OFFLINE);
            assertNull(carol.profile());
            assertEquals("Failed to verify username!", carol.disconnect());
            // The refused login of that name must not stand in for the next one.
            UUID account = started.mojang().account("Carol").orElseThrow().getId();
            // joined first drops held logins whose connections closed, so the refused Carol cannot
            // be released in place of this assisted login of the same name.
            assertEquals(account, started.login("Carol", Client.Kind.ASSISTED).profile().getId());
            assertEquals(AccountStatus.PREMIUM, started.api().statusOf(account));
        }
    }

    @Test
    void assistedClientJoinsWithItsMojangUuidAndSkin() throws Exception {
        try (StandInServer started = StandInServer.start(TrueuuidSpigotPlugin.class, true, server -> { })) {
            GameProfile joined = started.login("Carol", Client.Kind.ASSISTED).profile();
            GameProfile account = started.mojang().account("Carol").orElseThrow();
            assertEquals(account.getId(), joined.getId());
            Property skin = joined.getProperties().get("textures").iterator().next();
            Property signed = account.getProperties().get("textures").iterator().next();
            // Value and signature come through from the session server's textures property
            // unchanged.
            assertEquals(List.of(signed.getValue(), signed.getSignature()), List.of(skin.getValue(), skin.getSignature()));
            assertEquals(AccountStatus.PREMIUM, started.api().statusOf(account.getId()));
        }
    }

    @Test
    void loginsAreRefusedWhileMojangIsUnreachable() throws Exception {
        // The false argument makes the Mojang lookup fail, so decideNative takes the Unavailable
        // branch and disconnects with its message.
        try (StandInServer started = StandInServer.start(TrueuuidSpigotPlugin.class, false, server -> { })) {
            String refusal = started.login("bob", Client.Kind.OFFLINE).disconnect();
            assertTrue(refusal.startsWith("TrueUUID could not verify the account bob with Mojang"), refusal);
        }
    }

    @Test
    void apiAndCallbacksKnowAPlayerUntilItQuits() throws Exception {
        try (StandInServer started = StandInServer.start(TrueuuidSpigotPlugin.class, true, server -> { })) {
            List<String> seen = new CopyOnWriteArrayList<>();
            // Registered before the login, so the callback sees bob's join with OFFLINE.
            started.api().registerLoginCallback((player, status) -> seen.add(player.getName() + " " + status));
            Client.Result bob = started.login("bob", Client.Kind.OFFLINE);
            UUID id = bob.profile().getId();
            assertEquals(List.of("bob OFFLINE"), seen);
            assertEquals(Optional.of(new AuthenticatedIdentity(id, "bob", AccountStatus.OFFLINE)), started.api().identityOf(id));
            // Closing the client's channel leads to the player's quit, which onQuit handles.
            bob.channel().close().sync();
            // The quit is processed after the close returns. The loop polls up to 100 times 20 ms,
            // about two seconds, until the status drops to UNKNOWN.
            for (int wait = 0; wait < 100 && started.api().statusOf(id) != AccountStatus.UNKNOWN; wait++) {
                Thread.sleep(20);
            }
            assertEquals(AccountStatus.UNKNOWN, started.api().statusOf(id));
        }
    }

    @Test
    void profileLookupClassification() {
        UUID id = UUID.randomUUID();
        AuthorityResult malformed = new AuthorityResult.Unavailable(AuthorityResult.Failure.MALFORMED_RESPONSE);
        // Names are compared ignoring case: "steve" asked and "Steve" returned gives
        // PremiumProfile with the returned spelling.
        assertEquals(new AuthorityResult.PremiumProfile(id, "Steve"), LoginBridge.classifyProfileLookup("steve", id, "Steve", false));
        // With the last flag false, a missing id is MALFORMED_RESPONSE.
        assertEquals(malformed, LoginBridge.classifyProfileLookup("Steve", null, "Steve", false));
        // Two differing names are NAME_MISMATCH, even with an id present.
        assertEquals(new AuthorityResult.Unavailable(AuthorityResult.Failure.NAME_MISMATCH),
                LoginBridge.classifyProfileLookup("Steve", id, "Alex", false));
        // With the flag true and no id, the result is DefinitelyAbsent of the asked name. The same
        // flag with an id present is malformed.
        assertEquals(new AuthorityResult.DefinitelyAbsent("Steve"), LoginBridge.classifyProfileLookup("Steve", null, "Steve", true));
        assertEquals(malformed, LoginBridge.classifyProfileLookup("Steve", id, "Steve", true));
    }

    @Test
    void anInvalidNameIsRefused() throws Exception {
        try (StandInServer started = StandInServer.start(TrueuuidSpigotPlugin.class, true, server -> { })) {
            // The name contains a space. LoginFlow sends DENIED through deny, so a guarded step
            // failed for this login.
            assertEquals(LoginFlow.DENIED, started.login("not valid", Client.Kind.OFFLINE).disconnect());
        }
    }

    @Test
    void anAnswerToAnotherQueryIsLeftToTheServer() throws Exception {
        try (StandInServer started = StandInServer.start(TrueuuidSpigotPlugin.class, true, server -> { })) {
            BlockingQueue<Object> received = new LinkedBlockingQueue<>();
            // A bare Netty client on a LocalChannel, connected straight to the server's channel.
            // It exchanges packet objects and queues every one it receives.
            Channel client = new Bootstrap().group(new DefaultEventLoopGroup(1)).channel(LocalChannel.class)
                    .handler(new ChannelInboundHandlerAdapter() {
                        @Override
                        public void channelRead(ChannelHandlerContext context, Object packet) {
                            received.add(packet);
                        }
                    })
                    .connect(started.server().getServer().serverChannel().localAddress()).sync().channel();
            client.writeAndFlush(new PacketLoginInStart("bob", Optional.empty()));
            // The first packet back is TrueUUID's auth query. a() is its transaction id.
            PacketLoginOutCustomPayload query = (PacketLoginOutCustomPayload) received.poll(10, TimeUnit.SECONDS);
            // A different transaction id with no payload does not match the held login. answer
            // returns before cancelling, so the packet goes on to the server.
            client.writeAndFlush(new PacketLoginInCustomPayload(query.a() + 1, null));
            // The server's own listener got it, so TrueUUID neither took nor denied it.
            assertEquals(new PacketLoginOutDisconnect("Unexpected custom data from client"), received.poll(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void assistedLoginIsRefusedWhenTheSessionServerFailsOrNamesAnother() throws Exception {
        // Changed between logins to switch the local session server from success to failure.
        AtomicInteger status = new AtomicInteger(200);
        HttpServer session = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        session.createContext("/", exchange -> {
            // A well-formed profile named Mallory, so a 200 answer still fails decideAssisted's
            // name comparison for Carol.
            byte[] body = "{\"id\":\"0123456789abcdef0123456789abcdef\",\"name\":\"Mallory\",\"properties\":[]}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status.get(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        session.start();
        String address = "http://" + session.getAddress().getHostString() + ":" + session.getAddress().getPort();
        try (StandInServer started = StandInServer.start(TrueuuidSpigotPlugin.class, true,
                server -> System.setProperty(SessionServer.BASE_URL_PROPERTY, address))) {
            // The message from decideAssisted's else branch for a profile that names another
            // player.
            assertEquals("TrueUUID could not confirm the Mojang session of Carol.",
                    started.login("Carol", Client.Kind.ASSISTED).disconnect());
            status.set(500);
            // On HTTP 500, hasJoined throws an IOException. offEventLoop rethrows it inside guard,
            // which answers with DENIED.
            assertEquals(LoginFlow.DENIED, started.login("Carol", Client.Kind.ASSISTED).disconnect());
        } finally {
            // Stopped in finally so the local HTTP server is released even when an assertion
            // fails.
            session.stop(0);
        }
    }
}
