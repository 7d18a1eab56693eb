/*
 * Static gates that reject a server unless it matches this build exactly and accepts players
 * directly. requireMinecraft checks the reported Bukkit version and the server class's package.
 * requirePlatform matches the build's expected platform against detected Spigot and Paper flags.
 * requireDirectConnections rejects proxy forwarding. booleanSetting and classPresent turn
 * configuration and class loading into those inputs, and every failed gate throws
 * IllegalStateException instead of returning a status.
 */
package cn.evtenex.trueuuid.craftbukkit.v1_20_1;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;

/** Exact integration gates for the CraftBukkit 1.20.1 server family. */
public final class ServerCompatibility {

    public static final String MINECRAFT_VERSION = "1.20.1";
    static final String BUKKIT_VERSION = "1.20.1-R0.1-SNAPSHOT";
    static final String CRAFTBUKKIT_PACKAGE = "org.bukkit.craftbukkit.v1_20_R1";
    static final String SPIGOT_MARKER = "org.spigotmc.SpigotConfig";
    static final String PAPER_MARKER = "io.papermc.paper.configuration.GlobalConfiguration";

    static void requireMinecraft(final String bukkitVersion, final String serverClassName) {
        // The comparison is exact, so a server reporting 1.20.2-R0.1-SNAPSHOT, or null, is
        // refused.
        if (!BUKKIT_VERSION.equals(bukkitVersion)) {
            throw new IllegalStateException("this TrueUUID build is for Minecraft "
                    + MINECRAFT_VERSION + " but the server reports " + bukkitVersion
                    + ". Install the TrueUUID build for this Minecraft version.");
        }
        // The trailing dot keeps a package such as v1_20_R10 from passing as v1_20_R1.
        if (serverClassName == null || !serverClassName.startsWith(CRAFTBUKKIT_PACKAGE + ".")) {
            throw new IllegalStateException("expected a CraftBukkit " + CRAFTBUKKIT_PACKAGE
                    + " server implementation, found " + serverClassName);
        }
    }

    /** Verifies that the platform build matches the detected server, not merely the package used by CraftBukkit. */
    static void requirePlatform(final ServerPlatform expected, final boolean spigotRuntime,
                                final boolean paperRuntime) {
        // A null expected platform throws NullPointerException; a platform other than PAPER or
        // SPIGOT passes with no checks.
        switch (Objects.requireNonNull(expected, "expected")) {
            case PAPER -> {
                if (!paperRuntime) {
                    throw new IllegalStateException(
                            "this is the Paper build of TrueUUID. Install the TrueUUID Spigot 1.20.1 build on Spigot.");
                }
            }
            // Paper is tested first, so with both flags true the Paper-build message is reported;
            // both false means plain CraftBukkit.
            case SPIGOT -> {
                if (paperRuntime) {
                    throw new IllegalStateException(
                            "this is the Spigot build of TrueUUID. Install the TrueUUID Paper 1.20.1 build on Paper.");
                }
                if (!spigotRuntime) {
                    throw new IllegalStateException(
                            "the Spigot build of TrueUUID requires Spigot, not plain CraftBukkit.");
                }
            }
            default -> {
            }
        }
    }

    /**
     * Rejects BungeeCord forwarding and, where it applies, Velocity forwarding.
     * Unreadable settings are rejected as well.
     */
    public static void requireDirectConnections(final Optional<Boolean> bungeeCordForwarding,
                                                final Optional<Boolean> velocityForwarding,
                                                final boolean velocityApplies) {
        // An empty Optional means the setting could not be read, and it fails here rather than
        // counting as false.
        if (bungeeCordForwarding.isEmpty()) {
            throw new IllegalStateException("could not read settings.bungeecord from spigot.yml");
        }
        if (bungeeCordForwarding.orElseThrow()) {
            throw new IllegalStateException(
                    "settings.bungeecord is enabled in spigot.yml. TrueUUID authenticates direct connections"
                            + " itself and cannot run behind a proxy.");
        }

        // Callers without Velocity settings pass false, so velocityForwarding is never inspected
        // and may be empty.
        if (!velocityApplies) {
            return;
        }
        if (velocityForwarding.isEmpty()) {
            throw new IllegalStateException("could not read proxies.velocity.enabled from the Paper configuration");
        }
        if (velocityForwarding.orElseThrow()) {
            throw new IllegalStateException(
                    "proxies.velocity.enabled is true in the Paper configuration. TrueUUID authenticates direct"
                            + " connections itself and cannot run behind a proxy.");
        }
    }

    /** Treat absent, unloaded, or malformed booleans as unreadable, never as a safe default. */
    public static Optional<Boolean> booleanSetting(final ConfigurationSection section, final String path) {
        // isBoolean is false for a missing path or a value of another type, such as a string, so
        // those read as empty instead of falling back to a default.
        if (section == null || !section.isBoolean(path)) {
            return Optional.empty();
        }
        return Optional.of(section.getBoolean(path));
    }

    /** Checks whether a class can be loaded, without initializing it. */
    static boolean classPresent(final String name, final ClassLoader loader) {
        // A missing class and one that fails to link both count as absent; initialize=false skips
        // the class's static setup.
        try {
            Class.forName(name, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    private ServerCompatibility() {
    }
}
