/*
 * Resolves, by reflection, a path from a login-time Player to ProtocolLib's network manager
 * object, without compiling against ProtocolLib. open checks the factory method and builds method
 * handles once. It picks one of two shapes: a direct channel injector, or a minimal injector that
 * wraps one. networkManager then follows that chain for each player using the handles stored in
 * the instance, so one opened object can be reused. requireSupportedVersion is a separate check
 * that open itself does not call.
 */
package cn.evtenex.trueuuid.craftbukkit.v1_20_1;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/** Opens ProtocolLib's temporary login injector reflectively. */
final class ProtocolLibConnections {

    /**
     * Lowest accepted release; its major number is also the only accepted major line, so 6.0.0 is
     * refused even though it compares higher.
     */
    static final Version MINIMUM_VERSION = new Version(5, 1, 0);

    static final String FACTORY = "com.comphenix.protocol.injector.temporary.TemporaryPlayerFactory";
    static final String FACTORY_METHOD = "getInjectorFromPlayer";
    static final String CHANNEL_INJECTOR = "com.comphenix.protocol.injector.netty.channel.NettyChannelInjector";
    static final String CHANNEL_INJECTOR_NETWORK_MANAGER = "networkManager";
    static final String MINIMAL_INJECTOR = "com.comphenix.protocol.injector.netty.channel.NettyChannelMinimalInjector";
    static final String MINIMAL_INJECTOR_DELEGATE = "injector";

    /**
     * Three dot-separated integers, optionally followed by a suffix starting with - or +; for
     * example 5.1.0-SNAPSHOT and 5.2.0+build match, but 5.1 and v5.1.0 do not.
     */
    private static final Pattern VERSION = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)(?:[-+].*)?$");

    private final MethodHandle injectorFromPlayer;
    private final Class<?> channelInjector;
    private final MethodHandle networkManager;
    /**
     * Null when the factory's declared return type can already hold a channel injector;
     * minimalDelegate is then null too and no unwrapping happens.
     */
    private final Class<?> minimalInjector;
    private final MethodHandle minimalDelegate;

    /** A numeric ProtocolLib release. */
    record Version(int major, int minor, int patch) implements Comparable<Version> {

        @Override
        public int compareTo(final Version other) {
            // Compares by major, then minor, then patch as numbers, so 5.10.0 sorts after 5.9.9,
            // unlike a string comparison.
            if (major != other.major) return Integer.compare(major, other.major);
            if (minor != other.minor) return Integer.compare(minor, other.minor);
            return Integer.compare(patch, other.patch);
        }

        @Override
        public String toString() {
            return major + "." + minor + "." + patch;
        }
    }

    private ProtocolLibConnections(
            final MethodHandle injectorFromPlayer,
            final Class<?> channelInjector,
            final MethodHandle networkManager,
            final Class<?> minimalInjector,
            final MethodHandle minimalDelegate
    ) {
        this.injectorFromPlayer = injectorFromPlayer;
        this.channelInjector = channelInjector;
        this.networkManager = networkManager;
        this.minimalInjector = minimalInjector;
        this.minimalDelegate = minimalDelegate;
    }

    /** Accepts only ProtocolLib 5.x releases from 5.1.0 onward. */
    static Version requireSupportedVersion(final String reported) {
        // A null report becomes an empty string, which fails the match and gives the
        // unreadable-version error rather than a NullPointerException; surrounding whitespace is
        // ignored.
        final Matcher matcher = VERSION.matcher(Objects.requireNonNullElse(reported, "").trim());
        if (!matcher.matches()) {
            throw new IllegalStateException("ProtocolLib reported an unreadable version: " + reported);
        }

        // Each group is all digits, but a group too large for an int makes parseInt throw
        // NumberFormatException instead of the error above.
        final Version version = new Version(
                Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3))
        );
        // For example, 5.0.9 fails the comparison, 6.0.0 fails the major check, and 5.1.0 or 5.3.2
        // pass; the message quotes the raw reported string.
        if (version.major() != MINIMUM_VERSION.major() || version.compareTo(MINIMUM_VERSION) < 0) {
            throw new IllegalStateException("TrueUUID requires ProtocolLib " + MINIMUM_VERSION + " or a newer 5.x release, but "
                    + "found " + reported);
        }
        return version;
    }

    static ProtocolLibConnections open(final ClassLoader loader) throws ReflectiveOperationException {
        final Class<?> factory = Class.forName(FACTORY, false, loader);
        // getMethod finds only public methods, inherited ones included, whose single parameter is
        // exactly Player.
        final Method lookupMethod = factory.getMethod(FACTORY_METHOD, Player.class);
        if (!Modifier.isStatic(lookupMethod.getModifiers())) {
            throw new NoSuchMethodException(FACTORY + "." + FACTORY_METHOD + " is not static");
        }

        final Class<?> channelInjector = Class.forName(CHANNEL_INJECTOR, false, loader);
        // privateLookupIn grants access to the non-public field, which must be declared as Object
        // for findGetter to match. asType widens the receiver to Object so the getter can be
        // invoked on an untyped injector.
        final MethodHandle networkManager = MethodHandles.privateLookupIn(channelInjector, MethodHandles.lookup())
                .findGetter(channelInjector, CHANNEL_INJECTOR_NETWORK_MANAGER, Object.class)
                .asType(MethodType.methodType(Object.class, Object.class));

        Class<?> minimalInjector = null;
        MethodHandle minimalDelegate = null;
        // If the declared return type cannot hold a channel injector, it must be able to hold the
        // minimal wrapper instead, so that wrapper's delegate getter is prepared as well.
        if (!lookupMethod.getReturnType().isAssignableFrom(channelInjector)) {
            minimalInjector = Class.forName(MINIMAL_INJECTOR, false, loader);
            if (!lookupMethod.getReturnType().isAssignableFrom(minimalInjector)) {
                throw new NoSuchMethodException(FACTORY_METHOD + " returns an unknown injector type "
                        + lookupMethod.getReturnType().getName());
            }
            // The delegate field must be declared with exactly the channel injector type for this
            // lookup to succeed.
            minimalDelegate = MethodHandles.privateLookupIn(minimalInjector, MethodHandles.lookup())
                    .findGetter(minimalInjector, MINIMAL_INJECTOR_DELEGATE, channelInjector)
                    .asType(MethodType.methodType(Object.class, Object.class));
        }

        // The static method is adapted from Player to Object, so the invoke call in networkManager
        // needs no ProtocolLib types.
        final MethodHandle injectorFromPlayer = MethodHandles.publicLookup().unreflect(lookupMethod)
                .asType(MethodType.methodType(Object.class, Player.class));
        return new ProtocolLibConnections(
                injectorFromPlayer,
                channelInjector,
                networkManager,
                minimalInjector,
                minimalDelegate
        );
    }

    /**
     * Goes from player to injector, unwraps a minimal injector into its channel injector when that
     * shape was prepared, then reads the manager. Each missing link becomes an
     * IllegalStateException, and reflective failures propagate unchanged.
     */
    Object networkManager(final Player temporaryPlayer) throws Throwable {
        Objects.requireNonNull(temporaryPlayer, "temporaryPlayer");
        Object injector = injectorFromPlayer.invoke(temporaryPlayer);
        if (injector == null) {
            throw new IllegalStateException("ProtocolLib did not expose a login connection injector");
        }

        // Without the minimal shape prepared, a minimal injector falls through to the type check
        // below and is rejected there.
        if (minimalInjector != null && minimalInjector.isInstance(injector)) {
            injector = minimalDelegate.invoke(injector);
        }
        if (!channelInjector.isInstance(injector)) {
            throw new IllegalStateException("unexpected ProtocolLib injector " + injector.getClass().getName());
        }

        final Object manager = networkManager.invoke(injector);
        if (manager == null) {
            throw new IllegalStateException("ProtocolLib injector has no network manager");
        }
        return manager;
    }

    /**
     * Short label for whichever of the two injector shapes open detected.
     */
    String shape() {
        return minimalInjector == null ? "channel-injector" : "minimal-injector";
    }
}
