/*
 * Gives PlatformAdapter the Spigot answers: the SPIGOT identity, one LegacyMessageStyle kept per
 * adapter, and the proxy check. Only settings.bungeecord is read.
 */
package cn.evtenex.trueuuid.spigot.v1_20_1;

import cn.evtenex.trueuuid.bukkit.LegacyMessageStyle;
import cn.evtenex.trueuuid.bukkit.MessageStyle;
import cn.evtenex.trueuuid.craftbukkit.v1_20_1.PlatformAdapter;
import cn.evtenex.trueuuid.craftbukkit.v1_20_1.ServerCompatibility;
import cn.evtenex.trueuuid.craftbukkit.v1_20_1.ServerPlatform;

import java.util.Optional;

import org.bukkit.Server;

/** Platform adapter for Spigot servers. */
final class SpigotPlatform implements PlatformAdapter {

    private final MessageStyle style = new LegacyMessageStyle();

    @Override
    public ServerPlatform platform() {
        return ServerPlatform.SPIGOT;
    }

    @Override
    public MessageStyle style() {
        return style;
    }

    @Override
    public void requireDirectConnections(final Server server) {
        // Velocity is marked as not applicable, so an empty Optional is passed for it. An
        // unreadable or non-boolean bungeecord value still makes the check throw.
        ServerCompatibility.requireDirectConnections(
                ServerCompatibility.booleanSetting(server.spigot().getConfig(), "settings.bungeecord"),
                Optional.empty(),
                false
        );
    }
}
