package org.spigotmc;

/** Stand-in for Spigot's configuration class; only its presence matters: it marks Spigot. */
public final class SpigotConfig {
    private SpigotConfig() {
    }
}
