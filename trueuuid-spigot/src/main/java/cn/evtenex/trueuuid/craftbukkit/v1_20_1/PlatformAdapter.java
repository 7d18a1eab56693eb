package cn.evtenex.trueuuid.craftbukkit.v1_20_1;

import cn.evtenex.trueuuid.bukkit.MessageStyle;

import org.bukkit.Server;

/** Platform-specific hooks for one server platform. */
public interface PlatformAdapter {
    /** The platform this adapter handles. */
    ServerPlatform platform();

    /** Player-facing message style for this platform. */
    MessageStyle style();

    /** Requires that players connect directly to the server. */
    void requireDirectConnections(Server server);
}
