/*
 * Paper adapter that reports the PAPER platform and supplies the Adventure message style. At
 * startup it checks proxy settings by reading "settings.bungeecord" from the Spigot config and
 * "proxies.velocity.enabled" from the Paper config. It passes both values to the shared
 * direct-connection check.
 */
package cn.evtenex.trueuuid.paper.v1_20_1;

import cn.evtenex.trueuuid.bukkit.MessageStyle;
import cn.evtenex.trueuuid.craftbukkit.v1_20_1.PlatformAdapter;
import cn.evtenex.trueuuid.craftbukkit.v1_20_1.ServerCompatibility;
import cn.evtenex.trueuuid.craftbukkit.v1_20_1.ServerPlatform;

import org.bukkit.Server;

final class PaperPlatform implements PlatformAdapter {
    /**
     * One style instance per adapter, returned by every style() call.
     */
    private final MessageStyle style = new AdventureMessageStyle();

    @Override
    public ServerPlatform platform() {
        return ServerPlatform.PAPER;
    }

    @Override
    public MessageStyle style() {
        return style;
    }

    @Override
    public void requireDirectConnections(Server server) {
        // Both settings are read from the live server configs on each call.
        ServerCompatibility.requireDirectConnections(
                ServerCompatibility.booleanSetting(server.spigot().getConfig(), "settings.bungeecord"),
                ServerCompatibility.booleanSetting(server.spigot().getPaperConfig(), "proxies.velocity.enabled"),
                true);
    }
}
