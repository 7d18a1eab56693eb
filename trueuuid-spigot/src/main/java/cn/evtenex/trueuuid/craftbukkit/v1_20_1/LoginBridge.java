/*
 * Gives the login flow typed operations over 1.20.1 server internals through method handles
 * resolved by LoginSeams: reading login-start and query-answer packets, building custom query and
 * encryption packets, driving the native login listener and running profile lookups. open loads
 * every handle and class once. resolve then turns a ProtocolLib temporary player into a
 * Connection, which each later per-login call takes. startNativePremium and continueAssisted both
 * require the listener to be in HELLO, and startNativePremium moves it to KEY. Unexpected shapes
 * throw, while profile lookups report through AuthorityResult.
 */
package cn.evtenex.trueuuid.craftbukkit.v1_20_1;

import cn.evtenex.trueuuid.protocol.VerifiedProfile;
import cn.evtenex.trueuuid.server.AuthorityResult;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.entity.Player;

/** Checked handles confining the CraftBukkit and ProtocolLib internals to one target. */
final class LoginBridge {
    /**
     * Upper bound of 1 MiB on the readable bytes that queryPayload will copy out of a query
     * answer; the check runs before the array is allocated.
     */
    private static final int MAXIMUM_ANSWER_BYTES = 1_048_576;
    /**
     * verifiedProfile rejects a native profile with more than 32 properties before copying any of
     * them.
     */
    private static final int MAXIMUM_PROFILE_PROPERTIES = 32;

    private final ProtocolLibConnections connections;
    /**
     * Filled once by LoginSeams.resolveAll. handle() turns a missing entry into an
     * IllegalStateException that names the seam.
     */
    private final Map<LoginSeams.Seam, MethodHandle> handles;
    private final Class<?> networkManagerClass;
    private final Class<?> loginListenerClass;
    private final Class<?> propertyClass;
    private final Class<?> profileNotFoundClass;
    private final Class<?> profileLookupCallbackClass;
    /**
     * Looked up on the callback interface. The proxy in lookupMojangProfile compares each invoked
     * method against these to tell success from failure.
     */
    private final Method profileLookupSucceeded;
    private final Method profileLookupFailed;
    /**
     * Read once at construction and passed to every FIND_PROFILES call.
     */
    private final Object minecraftAgent;
    /**
     * Enum constant the constructor checks is named KEY; startNativePremium moves the listener
     * into it.
     */
    private final Object keyState;

    /**
     * Per-login triple of network manager, listener and channel; resolve checks their types, and
     * the compact constructor rejects null for each.
     */
    record Connection(Object networkManager, Object loginListener, Object channel) {
        Connection {
            Objects.requireNonNull(networkManager, "networkManager");
            Objects.requireNonNull(loginListener, "loginListener");
            Objects.requireNonNull(channel, "channel");
        }
    }

    static LoginBridge open(ClassLoader loader, ProtocolLibConnections connections) throws Throwable {
        return new LoginBridge(loader, connections);
    }

    private LoginBridge(ClassLoader loader, ProtocolLibConnections connections) throws Throwable {
        this.connections = Objects.requireNonNull(connections, "connections");
        this.handles = LoginSeams.resolveAll(loader);
        // initialize=false loads these classes without running their static initialisers. They
        // serve only for type checks, array creation and method lookup.
        this.networkManagerClass = Class.forName(LoginSeams.NETWORK_MANAGER, false, loader);
        this.loginListenerClass = Class.forName(LoginSeams.LOGIN_LISTENER, false, loader);
        this.propertyClass = Class.forName(LoginSeams.PROPERTY, false, loader);
        Class<?> gameProfileClass = Class.forName(LoginSeams.GAME_PROFILE, false, loader);
        profileLookupCallbackClass = Class.forName(LoginSeams.PROFILE_LOOKUP_CALLBACK, false, loader);
        profileNotFoundClass = Class.forName(LoginSeams.PROFILE_NOT_FOUND, false, loader);
        profileLookupSucceeded = profileLookupCallbackClass.getMethod(
                "onProfileLookupSucceeded", gameProfileClass);
        profileLookupFailed = profileLookupCallbackClass.getMethod(
                "onProfileLookupFailed", gameProfileClass, Exception.class);

        this.minecraftAgent = handle(LoginSeams.AGENT_MINECRAFT).invoke();
        this.keyState = handle(LoginSeams.KEY_STATE).invoke();
        // If KEY_STATE yields anything other than an enum constant named KEY, construction fails
        // here, so startNativePremium can never later set a different state.
        if (!(keyState instanceof Enum<?> state) || !"KEY".equals(state.name())) {
            throw new NoSuchFieldException("LoginListener state field b is not KEY");
        }
    }

    /**
     * Every piece is checked. The network manager must be an instance of the native class, the
     * listener must be exactly the login listener class (a subclass or later-phase listener is
     * refused), and the channel must be non-null.
     */
    Connection resolve(Player temporaryPlayer) throws Throwable {
        Object networkManager = connections.networkManager(temporaryPlayer);
        if (!networkManagerClass.isInstance(networkManager)) {
            throw new IllegalStateException("ProtocolLib returned a non-native connection "
                    + networkManager.getClass().getName());
        }
        Object listener = handle(LoginSeams.CONNECTION_LISTENER).invoke(networkManager);
        if (listener == null || listener.getClass() != loginListenerClass) {
            throw new IllegalStateException("connection does not own the 1.20.1 LoginListener");
        }
        Object channel = handle(LoginSeams.CONNECTION_CHANNEL).invoke(networkManager);
        if (channel == null) {
            throw new IllegalStateException("login connection has no channel");
        }
        return new Connection(networkManager, listener, channel);
    }

    String startName(Object packet) throws Throwable {
        // The handle result is cast to String. requireMinecraftName then rejects names that are
        // blank, longer than 16 characters or outside letters, digits and underscore.
        return requireMinecraftName((String) handle(LoginSeams.START_NAME).invoke(packet));
    }

    /**
     * The hint must be an Optional. An empty one maps to Optional.empty(), and a present value
     * that is not a UUID throws rather than being dropped.
     */
    Optional<UUID> startUuidHint(Object packet) throws Throwable {
        Object value = handle(LoginSeams.START_UUID_HINT).invoke(packet);
        if (!(value instanceof Optional<?> optional)) {
            throw new IllegalStateException("LOGIN_START UUID hint has an unexpected type");
        }
        if (optional.isEmpty()) {
            return Optional.empty();
        }
        if (!(optional.orElseThrow() instanceof UUID uuid)) {
            throw new IllegalStateException("LOGIN_START UUID hint is not a UUID");
        }
        return Optional.of(uuid);
    }

    String stateName(Connection connection) throws Throwable {
        // Returns the constant's name, such as HELLO or KEY, which requireHello compares against.
        return ((Enum<?>) handle(LoginSeams.LISTENER_STATE_GET)
                .invoke(connection.loginListener())).name();
    }

    /**
     * Wraps the payload in a buffer and a packet serializer, then builds a query request on
     * channel trueuuid:auth carrying the caller's transaction id. queryTransaction reads the id
     * from an answer packet.
     */
    Object customQuery(int transactionId, byte[] payload) throws Throwable {
        Objects.requireNonNull(payload, "payload");
        Object buffer = handle(LoginSeams.WRAPPED_BUFFER).invoke(payload);
        Object serializer = handle(LoginSeams.PACKET_BUFFER_NEW).invoke(buffer);
        Object key = handle(LoginSeams.RESOURCE_KEY_NEW).invoke("trueuuid:auth");
        return handle(LoginSeams.QUERY_REQUEST_NEW).invoke(transactionId, key, serializer);
    }

    int queryTransaction(Object packet) throws Throwable {
        return (int) handle(LoginSeams.QUERY_ANSWER_TRANSACTION).invoke(packet);
    }

    byte[] queryPayload(Object packet) throws Throwable {
        Object data = handle(LoginSeams.QUERY_ANSWER_DATA).invoke(packet);
        // Absent answer data is returned as null rather than an empty array, so callers can tell a
        // missing answer from an empty one.
        if (data == null) {
            return null;
        }
        int length = (int) handle(LoginSeams.BUFFER_READABLE).invoke(data);
        // The check comes before allocation. For example, 2,000,000 readable bytes throws here
        // instead of allocating the array.
        if (length < 0 || length > MAXIMUM_ANSWER_BYTES) {
            throw new IllegalArgumentException("login answer is too large");
        }
        byte[] payload = new byte[length];
        handle(LoginSeams.BUFFER_READ).invoke(data, payload);
        return payload;
    }

    void send(Connection connection, Object packet) throws Throwable {
        handle(LoginSeams.CONNECTION_SEND).invoke(connection.networkManager(), packet);
    }

    /**
     * Requires HELLO, then stores a profile with a null UUID and the validated name and sets the
     * state to KEY. It then sends an encryption request with an empty server id, the server's
     * encoded public key and a copy of the listener's challenge. The state is set before the
     * request goes out, so it is already KEY when a reply arrives; cloning keeps the sent array
     * separate from the listener's own.
     */
    void startNativePremium(Connection connection, String requestedName) throws Throwable {
        requireHello(connection);
        Object listener = connection.loginListener();
        handle(LoginSeams.LISTENER_PROFILE_SET).invoke(listener,
                handle(LoginSeams.GAME_PROFILE_NEW).invoke((UUID) null, requireMinecraftName(requestedName)));
        handle(LoginSeams.LISTENER_STATE_SET).invoke(listener, keyState);
        byte[] challenge = ((byte[]) handle(LoginSeams.LISTENER_CHALLENGE).invoke(listener)).clone();
        Object server = handle(LoginSeams.LISTENER_SERVER).invoke(listener);
        KeyPair keys = (KeyPair) handle(LoginSeams.SERVER_KEY_PAIR).invoke(server);
        send(connection, handle(LoginSeams.ENCRYPTION_REQUEST_NEW)
                .invoke("", keys.getPublic().getEncoded(), challenge));
    }

    /**
     * Looks up one validated name through the server's profile repository, observing the result
     * with a dynamic proxy of the callback interface. The proxy counts every callback. The
     * recorded outcome is used only if exactly one callback has run by the time FIND_PROFILES
     * returns; zero callbacks or two successes both give MALFORMED_RESPONSE.
     */
    AuthorityResult lookupMojangProfile(Connection connection, String requestedName) throws Throwable {
        String name = requireMinecraftName(requestedName);
        AtomicInteger callbackCount = new AtomicInteger();
        AtomicReference<AuthorityResult> outcome = new AtomicReference<>();
        MethodHandle profileId = handle(LoginSeams.PROFILE_ID);
        MethodHandle profileName = handle(LoginSeams.PROFILE_NAME);
        Object callback = Proxy.newProxyInstance(
                profileLookupCallbackClass.getClassLoader(),
                new Class<?>[] {profileLookupCallbackClass},
                (proxy, method, arguments) -> {
                    if (method.equals(profileLookupSucceeded)) {
                        int count = callbackCount.incrementAndGet();
                        Object profile = arguments[0];
                        UUID uuid = profile == null ? null : (UUID) profileId.invoke(profile);
                        String canonicalName = profile == null
                                ? null : (String) profileName.invoke(profile);
                        // Only the first success is classified; a second success overwrites the
                        // outcome with MALFORMED_RESPONSE.
                        outcome.set(count == 1
                                ? classifyProfileLookup(name, uuid, canonicalName, false)
                                : new AuthorityResult.Unavailable(
                                        AuthorityResult.Failure.MALFORMED_RESPONSE));
                        return null;
                    }
                    if (method.equals(profileLookupFailed)) {
                        int count = callbackCount.incrementAndGet();
                        Object profile = arguments[0];
                        String failedName = profile == null
                                ? null : (String) profileName.invoke(profile);
                        Object thrown = arguments[1];
                        Throwable failure = thrown instanceof Throwable cause ? cause : null;
                        // A first failure is classified as definitely absent only when the
                        // exception is an instance of profileNotFoundClass. Any other exception,
                        // or a repeated failure, records INTERNAL_ERROR.
                        outcome.set(count == 1 && profileNotFoundClass.isInstance(failure)
                                ? classifyProfileLookup(name, null, failedName, true)
                                : new AuthorityResult.Unavailable(
                                        AuthorityResult.Failure.INTERNAL_ERROR));
                        return null;
                    }
                    // Object methods get identity-based answers so the proxy works when hashed,
                    // compared or printed; any other interface method throws.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "toString" -> "TrueUUID profile lookup callback";
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == arguments[0];
                            default -> null;
                        };
                    }
                    throw new IllegalStateException(
                            "unexpected authlib callback method " + method);
                });
        Object server = handle(LoginSeams.LISTENER_SERVER).invoke(connection.loginListener());
        Object repository = handle(LoginSeams.SERVER_PROFILE_REPOSITORY).invoke(server);
        handle(LoginSeams.FIND_PROFILES).invoke(repository, new String[] {name}, minecraftAgent, callback);
        // Checked after the call returns. Zero callbacks, more than one, or no recorded outcome
        // all give MALFORMED_RESPONSE, which also replaces an INTERNAL_ERROR recorded by a second
        // failure.
        if (callbackCount.get() != 1 || outcome.get() == null) {
            return new AuthorityResult.Unavailable(AuthorityResult.Failure.MALFORMED_RESPONSE);
        }
        return outcome.get();
    }

    /**
     * Name agreement is checked first and ignores case. For a request of Alex_1, a returned alex_1
     * with a UUID gives PremiumProfile with the returned casing, while a returned null or Bob
     * gives NAME_MISMATCH even for not-found. A not-found answer must carry no UUID to become
     * DefinitelyAbsent with the requested name; a found answer must carry one.
     */
    static AuthorityResult classifyProfileLookup(
            String requestedName, UUID uuid, String returnedName, boolean definitelyNotFound) {
        String requested = requireMinecraftName(requestedName);
        if (returnedName == null || !requested.equalsIgnoreCase(returnedName)) {
            return new AuthorityResult.Unavailable(AuthorityResult.Failure.NAME_MISMATCH);
        }
        if (definitelyNotFound) {
            return uuid == null
                    ? new AuthorityResult.DefinitelyAbsent(requested)
                    : new AuthorityResult.Unavailable(AuthorityResult.Failure.MALFORMED_RESPONSE);
        }
        return uuid != null
                ? new AuthorityResult.PremiumProfile(uuid, returnedName)
                : new AuthorityResult.Unavailable(AuthorityResult.Failure.MALFORMED_RESPONSE);
    }

    /**
     * Requires HELLO, writes the verified UUID and a native property array into the network
     * manager's spoofed fields, then hands a login-start packet to the listener's hello handler.
     * Properties with a null signature use the unsigned constructor, and the rest use the signed
     * one.
     */
    void continueAssisted(Connection connection, Object originalStart, VerifiedProfile profile)
            throws Throwable {
        requireHello(connection);
        handle(LoginSeams.SPOOFED_UUID).invoke(connection.networkManager(), profile.uuid());
        Object properties = Array.newInstance(propertyClass, profile.properties().size());
        for (int index = 0; index < profile.properties().size(); index++) {
            VerifiedProfile.Property property = profile.properties().get(index);
            Object value = property.signature() == null
                    ? handle(LoginSeams.PROPERTY_NEW_UNSIGNED)
                            .invoke(property.name(), property.value())
                    : handle(LoginSeams.PROPERTY_NEW_SIGNED)
                            .invoke(property.name(), property.value(), property.signature());
            Array.set(properties, index, value);
        }
        handle(LoginSeams.SPOOFED_PROFILE).invoke(connection.networkManager(), properties);
        // equals is case-sensitive. An original start named alex_1 against profile Alex_1 builds a
        // fresh start packet with the profile's name and UUID, while an exact match reuses the
        // original packet. startName also throws here on an invalid original name.
        Object effectiveStart = startName(originalStart).equals(profile.name())
                ? originalStart
                : handle(LoginSeams.START_NEW).invoke(profile.name(), Optional.of(profile.uuid()));
        handle(LoginSeams.LISTENER_HELLO).invoke(connection.loginListener(), effectiveStart);
    }

    /**
     * Copies the listener's current profile into a VerifiedProfile. The 32-property cap is checked
     * before copying, and each property must be exactly the native property class; the UUID and
     * name are read without further checks.
     */
    VerifiedProfile verifiedProfile(Connection connection) throws Throwable {
        Object profile = handle(LoginSeams.LISTENER_PROFILE_GET).invoke(connection.loginListener());
        if (profile == null) {
            throw new IllegalStateException("native login has no profile");
        }
        UUID uuid = (UUID) handle(LoginSeams.PROFILE_ID).invoke(profile);
        String name = (String) handle(LoginSeams.PROFILE_NAME).invoke(profile);
        Object propertyMap = handle(LoginSeams.PROFILE_PROPERTIES).invoke(profile);
        Collection<?> values = (Collection<?>) handle(LoginSeams.PROPERTY_VALUES).invoke(propertyMap);
        if (values.size() > MAXIMUM_PROFILE_PROPERTIES) {
            throw new IllegalArgumentException("native profile has too many properties");
        }
        List<VerifiedProfile.Property> properties = new ArrayList<>(values.size());
        for (Object value : values) {
            if (value == null || value.getClass() != propertyClass) {
                throw new IllegalArgumentException("native profile contains an unexpected property");
            }
            properties.add(new VerifiedProfile.Property(
                    (String) handle(LoginSeams.PROPERTY_NAME).invoke(value),
                    (String) handle(LoginSeams.PROPERTY_VALUE).invoke(value),
                    (String) handle(LoginSeams.PROPERTY_SIGNATURE).invoke(value)));
        }
        return new VerifiedProfile(uuid, name, properties);
    }

    void runOnEventLoop(Connection connection, Runnable work) throws Throwable {
        // The work is submitted to the channel's event loop executor, not run on the calling
        // thread.
        Executor executor = (Executor) handle(LoginSeams.CHANNEL_EVENT_LOOP)
                .invoke(connection.channel());
        executor.execute(work);
    }

    boolean isOpen(Connection connection) throws Throwable {
        return (boolean) handle(LoginSeams.CHANNEL_OPEN).invoke(connection.channel());
    }

    void close(Connection connection) throws Throwable {
        handle(LoginSeams.CHANNEL_CLOSE).invoke(connection.channel());
    }

    /**
     * Requires a non-null message and disconnects through the listener, whereas close acts on the
     * channel directly.
     */
    void disconnect(Connection connection, String message) throws Throwable {
        Objects.requireNonNull(message, "message");
        handle(LoginSeams.LISTENER_DISCONNECT).invoke(connection.loginListener(), message);
    }

    String implementationVersion() {
        // Falls back to "unknown" when the listener class's package has no implementation version.
        return Objects.requireNonNullElse(
                loginListenerClass.getPackage().getImplementationVersion(), "unknown");
    }

    String protocolLibShape() {
        return connections.shape();
    }

    /**
     * Every seam access goes through here, so an unresolved seam fails at use with its description
     * rather than with a NullPointerException from invoke.
     */
    private MethodHandle handle(LoginSeams.Seam seam) {
        MethodHandle handle = handles.get(seam);
        if (handle == null) {
            throw new IllegalStateException("login seam was not resolved: " + seam.describe());
        }
        return handle;
    }

    /**
     * Compares the listener state's name. Any state other than HELLO, such as KEY after
     * startNativePremium, throws with the state that was found.
     */
    private void requireHello(Connection connection) throws Throwable {
        String state = stateName(connection);
        if (!"HELLO".equals(state)) {
            throw new IllegalStateException("expected HELLO login state, found " + state);
        }
    }

    /**
     * Accepts 1 to 16 characters from letters, digits and underscore. Alex_1 passes; "a b" or a
     * 17-character name throws IllegalArgumentException, and null throws NullPointerException.
     */
    private static String requireMinecraftName(String value) {
        Objects.requireNonNull(value, "name");
        if (value.isBlank() || value.length() > 16 || !value.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("invalid Minecraft name");
        }
        return value;
    }
}
