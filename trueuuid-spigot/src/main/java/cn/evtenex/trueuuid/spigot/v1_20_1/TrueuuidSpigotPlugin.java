package cn.evtenex.trueuuid.spigot.v1_20_1;

import cn.evtenex.trueuuid.craftbukkit.v1_20_1.TrueuuidPlugin;

/** Bukkit entry point for the Spigot 1.20.1 build. */
public final class TrueuuidSpigotPlugin extends TrueuuidPlugin {

    /**
     * Bukkit instantiates the main class through a public no-argument constructor. This
     * constructor binds the Spigot adapter.
     */
    public TrueuuidSpigotPlugin() {
        super(new SpigotPlatform());
    }
}
