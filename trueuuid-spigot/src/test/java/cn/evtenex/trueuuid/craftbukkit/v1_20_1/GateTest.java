/*
 * Calls the static gates that onEnable relies on directly, with no server running. It covers the
 * Minecraft version with the CraftBukkit package, the platform marker combinations, the
 * direct-connection settings, the ProtocolLib version range and the parsing of the target
 * properties. Each test pairs accepted inputs with rejected ones and asserts the exception type
 * thrown.
 */
package cn.evtenex.trueuuid.craftbukkit.v1_20_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Optional;
import java.util.Properties;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The rules the start rests on. */
class GateTest {
    /**
     * The CraftServer class name in the v1_20_R1 package that accompanies Minecraft 1.20.1.
     */
    private static final String SERVER = "org.bukkit.craftbukkit.v1_20_R1.CraftServer";

    @Test
    void onlyMinecraft1201OnItsCraftBukkitPackage() {
        ServerCompatibility.requireMinecraft("1.20.1-R0.1-SNAPSHOT", SERVER);
        // The package is right but the version is 1.20.2, so the check throws.
        assertThrows(IllegalStateException.class,
                () -> ServerCompatibility.requireMinecraft("1.20.2-R0.1-SNAPSHOT", SERVER));
        // v1_20_R10 begins with v1_20_R1, yet it is rejected, so the package must match exactly
        // rather than by prefix.
        assertThrows(IllegalStateException.class, () -> ServerCompatibility.requireMinecraft(
                "1.20.1-R0.1-SNAPSHOT", "org.bukkit.craftbukkit.v1_20_R10.CraftServer"));
    }

    @Test
    void eachBuildOnlyOnItsOwnPlatform() {
        // Arguments are the build's platform, then whether the Spigot and Paper markers are
        // present. The Spigot build passes only with the Spigot marker alone.
        ServerCompatibility.requirePlatform(ServerPlatform.SPIGOT, true, false);
        // The Paper build passes when both markers are present.
        ServerCompatibility.requirePlatform(ServerPlatform.PAPER, true, true);
        assertThrows(IllegalStateException.class, () -> ServerCompatibility.requirePlatform(ServerPlatform.SPIGOT, true, true));
        assertThrows(IllegalStateException.class, () -> ServerCompatibility.requirePlatform(ServerPlatform.SPIGOT, false, false));
        // The Paper build without the Paper marker is rejected.
        assertThrows(IllegalStateException.class, () -> ServerCompatibility.requirePlatform(ServerPlatform.PAPER, true, false));
    }

    @Test
    void onlyReadableDirectConnections() {
        // With the third argument false, a false first setting and an empty second one pass.
        ServerCompatibility.requireDirectConnections(Optional.of(false), Optional.empty(), false);
        // With the third argument true, a true first setting, a true second setting, or even a
        // false first with an empty second each throw.
        assertThrows(IllegalStateException.class,
                () -> ServerCompatibility.requireDirectConnections(Optional.of(true), Optional.of(false), true));
        assertThrows(IllegalStateException.class,
                () -> ServerCompatibility.requireDirectConnections(Optional.of(false), Optional.of(true), true));
        assertThrows(IllegalStateException.class,
                () -> ServerCompatibility.requireDirectConnections(Optional.of(false), Optional.empty(), true));
        YamlConfiguration quoted = new YamlConfiguration();
        quoted.set("settings.bungeecord", "false");
        // A quoted "false" is stored as a string, so booleanSetting gives empty rather than a
        // boolean false.
        assertEquals(Optional.empty(), ServerCompatibility.booleanSetting(quoted, "settings.bungeecord"));
    }

    @Test
    void protocolLibFrom510WithinMajorFive() {
        // The "-SNAPSHOT" suffix is ignored, and 5.1.0 is the lowest version accepted.
        assertEquals(new ProtocolLibConnections.Version(5, 1, 0),
                ProtocolLibConnections.requireSupportedVersion("5.1.0-SNAPSHOT"));
        // 5.0.9 is below 5.1.0, 6.0.0 leaves major five, and "5.1" lacks a patch number, so all
        // three throw.
        for (String version : new String[] {"5.0.9", "6.0.0", "5.1"}) {
            assertThrows(IllegalStateException.class, () -> ProtocolLibConnections.requireSupportedVersion(version));
        }
    }

    @Test
    void pluginTargetParse() {
        assertEquals(new PluginTarget("spigot-1.20.1", ServerPlatform.SPIGOT, "1.20.1", "1.0.0", true),
                PluginTarget.parse(target("spigot-1.20.1", "SUPPORTED")));
        // Any other valid status yields supported false rather than an exception.
        assertFalse(PluginTarget.parse(target("spigot-1.20.1", "UNSUPPORTED-CANDIDATE")).supported());
        // The id names paper while the platform property says spigot, so parsing throws.
        assertThrows(IllegalArgumentException.class, () -> PluginTarget.parse(target("paper-1.20.1", "SUPPORTED")));
        // Status values are matched case-sensitively, so a lowercase "supported" throws.
        assertThrows(IllegalArgumentException.class, () -> PluginTarget.parse(target("spigot-1.20.1", "supported")));
        Properties withoutVersion = target("spigot-1.20.1", "SUPPORTED");
        // A blank version counts as missing and throws.
        withoutVersion.setProperty("version", " ");
        assertThrows(IllegalArgumentException.class, () -> PluginTarget.parse(withoutVersion));
    }

    /**
     * Builds target properties with platform spigot, Minecraft 1.20.1 and version 1.0.0. Only the
     * id and status vary.
     */
    private static Properties target(String id, String status) {
        Properties properties = new Properties();
        properties.setProperty("target", id);
        properties.setProperty("platform", "spigot");
        properties.setProperty("minecraft", "1.20.1");
        properties.setProperty("version", "1.0.0");
        properties.setProperty("support_status", status);
        return properties;
    }
}
