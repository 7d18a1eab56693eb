package cn.evtenex.trueuuid.craftbukkit.v1_20_1;

import cn.evtenex.trueuuid.api.AccountStatus;
import cn.evtenex.trueuuid.protocol.SessionServer;
import cn.evtenex.trueuuid.protocol.VerifiedProfile;
import cn.evtenex.trueuuid.server.AuthenticatedIdentity;
import cn.evtenex.trueuuid.server.AuthorityResult;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Verifies every login before the server sees it: the start is held while the client is asked
 * the trueuuid:auth query, and only a clear answer lets it go on, as premium or offline. Every
 * failure denies the login, so none passes undecided.
 */
final class LoginFlow extends PacketAdapter {
    static final String DENIED = "TrueUUID could not verify this login. Please try again later.";

    private final LoginBridge bridge;
    private final SessionServer sessionServer;
    private final Map<Object, HeldLogin> held = new ConcurrentHashMap<>();
    private final AtomicInteger transactions = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    /** A login between its start packet and the player's join, and what it was decided to be. */
    private record HeldLogin(LoginBridge.Connection connection, PacketContainer start, Player player,
                             String name, int transactionId, String serverId, AccountStatus status) {
        HeldLogin decided(AccountStatus decided) {
            return new HeldLogin(connection, start, player, name, transactionId, serverId, decided);
        }
    }

    /** One step of a held login; whatever it throws denies the login. */
    private interface Step {
        void run() throws Throwable;
    }

    /** Work done off the event loop, whose result the login goes on with. */
    private interface Work<T> {
        T get() throws Throwable;
    }

    private interface Then<T> {
        void accept(T value) throws Throwable;
    }

    LoginFlow(Plugin plugin, LoginBridge bridge, SessionServer sessionServer) {
        super(plugin, ListenerPriority.NORMAL, PacketType.Login.Client.START, PacketType.Login.Client.CUSTOM_PAYLOAD);
        this.bridge = bridge;
        this.sessionServer = sessionServer;
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
        if (event.getPacketType() == PacketType.Login.Client.START) {
            // Cancelled before anything can fail, so the server never sees an unverified start.
            event.setCancelled(true);
            start(event);
        } else if (event.getPacketType() == PacketType.Login.Client.CUSTOM_PAYLOAD) {
            answer(event);
        }
    }

    private void start(PacketEvent event) {
        LoginBridge.Connection connection;
        try {
            connection = bridge.resolve(event.getPlayer());
        } catch (Throwable unresolved) {
            // Nothing can be sent to this connection; its start stays cancelled, so it never joins.
            return;
        }
        guard(connection, () -> {
            String name = bridge.startName(event.getPacket().getHandle());
            int transactionId = transactions.incrementAndGet();
            String serverId = Long.toHexString(random.nextLong());
            held.put(connection.channel(), new HeldLogin(connection, event.getPacket(), event.getPlayer(),
                    name, transactionId, serverId, AccountStatus.UNKNOWN));
            bridge.send(connection, bridge.customQuery(transactionId, serverId.getBytes(StandardCharsets.UTF_8)));
        });
    }

    private void answer(PacketEvent event) {
        HeldLogin login;
        try {
            login = held.get(bridge.resolve(event.getPlayer()).channel());
        } catch (Throwable unresolved) {
            // The start of such a connection was not resolved either, so no login of it is held.
            return;
        }
        if (login == null) {
            return;
        }
        guard(login.connection(), () -> {
            Object packet = event.getPacket().getHandle();
            // An answer to another query is left to whoever asked it.
            if (bridge.queryTransaction(packet) != login.transactionId()) {
                return;
            }
            event.setCancelled(true);
            if (bridge.queryPayload(packet) == null) {
                // A client without the TrueUUID client part: Mojang's profile of the name decides.
                offEventLoop(login, () -> bridge.lookupMojangProfile(login.connection(), login.name()),
                        result -> decideNative(login, result));
            } else {
                offEventLoop(login, () -> sessionServer.hasJoined(login.name(), login.serverId()),
                        profile -> decideAssisted(login, profile));
            }
        });
    }

    private void decideNative(HeldLogin login, AuthorityResult result) throws Throwable {
        if (result instanceof AuthorityResult.PremiumProfile) {
            // The server's own KEY step then checks the client with Mojang.
            held.put(login.connection().channel(), login.decided(AccountStatus.PREMIUM));
            bridge.startNativePremium(login.connection(), login.name());
        } else if (result instanceof AuthorityResult.DefinitelyAbsent) {
            held.put(login.connection().channel(), login.decided(AccountStatus.OFFLINE));
            ProtocolLibrary.getProtocolManager().receiveClientPacket(login.player(), login.start(), false);
        } else if (result instanceof AuthorityResult.Unavailable unavailable) {
            bridge.disconnect(login.connection(), "TrueUUID could not verify the account " + login.name()
                    + " with Mojang (" + unavailable.failure() + "). Please try again later.");
        }
    }

    private void decideAssisted(HeldLogin login, Optional<VerifiedProfile> profile) throws Throwable {
        if (profile.isPresent() && profile.get().name().equalsIgnoreCase(login.name())) {
            held.put(login.connection().channel(), login.decided(AccountStatus.PREMIUM));
            bridge.continueAssisted(login.connection(), login.start().getHandle(), profile.get());
        } else {
            bridge.disconnect(login.connection(), "TrueUUID could not confirm the Mojang session of "
                    + login.name() + ".");
        }
    }

    /** Does the work off the event loop, then goes on on it, while the connection is still open. */
    private <T> void offEventLoop(HeldLogin login, Work<T> work, Then<T> then) {
        LoginBridge.Connection connection = login.connection();
        CompletableFuture.supplyAsync(() -> {
            try {
                return work.get();
            } catch (Throwable failure) {
                throw new CompletionException(failure);
            }
        }).whenComplete((value, failure) -> guard(connection, () -> bridge.runOnEventLoop(connection,
                () -> guard(connection, () -> {
                    if (!bridge.isOpen(connection)) {
                        return;
                    }
                    if (failure != null) {
                        throw failure;
                    }
                    then.accept(value);
                }))));
    }

    /**
     * Releases the held login of a joining player, whose profile it reads. Logins whose connection
     * closed are dropped first, so a refused login never stands in for a later one of that name.
     */
    Optional<AuthenticatedIdentity> joined(Player player) {
        held.values().removeIf(login -> !open(login.connection()));
        for (Map.Entry<Object, HeldLogin> entry : held.entrySet()) {
            HeldLogin login = entry.getValue();
            if (login.name().equalsIgnoreCase(player.getName()) && held.remove(entry.getKey(), login)) {
                try {
                    VerifiedProfile profile = bridge.verifiedProfile(login.connection());
                    return Optional.of(new AuthenticatedIdentity(profile.uuid(), profile.name(), login.status()));
                } catch (Throwable failure) {
                    deny(login.connection());
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

    private boolean open(LoginBridge.Connection connection) {
        try {
            return bridge.isOpen(connection);
        } catch (Throwable failure) {
            return false;
        }
    }

    private void guard(LoginBridge.Connection connection, Step step) {
        try {
            step.run();
        } catch (Throwable failure) {
            deny(connection);
        }
    }

    /** Disconnects with a readable denial, or closes the connection where that fails. */
    private void deny(LoginBridge.Connection connection) {
        try {
            bridge.disconnect(connection, DENIED);
        } catch (Throwable failure) {
            try {
                bridge.close(connection);
            } catch (Throwable closeFailure) {
                // Nothing is left to tell the connection.
            }
        }
    }
}
