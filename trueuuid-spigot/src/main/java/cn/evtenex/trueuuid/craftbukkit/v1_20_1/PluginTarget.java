package cn.evtenex.trueuuid.craftbukkit.v1_20_1;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

/**
 * The target description loaded from the plugin JAR's
 * {@code trueuuid-target.properties}.
 *
 * @param id target id, the platform id and Minecraft version joined by a hyphen
 * @param platform the platform this JAR targets
 * @param minecraftVersion the targeted Minecraft version
 * @param version the plugin version
 * @param supported whether the target's support status is SUPPORTED
 */
record PluginTarget(
        String id,
        ServerPlatform platform,
        String minecraftVersion,
        String version,
        boolean supported) {
    static final String RESOURCE = "trueuuid-target.properties";

    PluginTarget {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(platform, "platform");
        Objects.requireNonNull(minecraftVersion, "minecraftVersion");
        Objects.requireNonNull(version, "version");
        // Ties the three fields together: with minecraftVersion "1.20.1", the id must be
        // platform.id() followed by "-1.20.1".
        if (!id.equals(platform.id() + "-" + minecraftVersion)) {
            throw new IllegalArgumentException(
                    "target id " + id + " does not match " + platform.id() + "-" + minecraftVersion);
        }
    }

    static PluginTarget load(ClassLoader loader) throws IOException {
        // The resource is looked up from the class loader root. Closing this stream also releases
        // the reader wrapped around it.
        try (InputStream input = loader.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                throw new IOException("plugin JAR is missing " + RESOURCE);
            }
            Properties properties = new Properties();
            // An explicit UTF-8 reader is used because Properties.load on a raw stream would
            // decode ISO-8859-1.
            properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
            return parse(properties);
        }
    }

    static PluginTarget parse(Properties properties) {
        String status = required(properties, "support_status");
        // The status is matched exactly, case included. An unsupported candidate still loads, with
        // supported false.
        boolean supported = switch (status) {
            case "SUPPORTED" -> true;
            case "UNSUPPORTED-CANDIDATE" -> false;
            default -> throw new IllegalArgumentException("unknown support_status " + status);
        };
        return new PluginTarget(
                required(properties, "target"),
                ServerPlatform.fromId(required(properties, "platform")),
                required(properties, "minecraft"),
                required(properties, "version"),
                supported);
    }

    private static String required(Properties properties, String key) {
        String value = properties.getProperty(key);
        // Absent, empty and whitespace-only values fail. All other values are trimmed, so " 1.20.1
        // " parses as "1.20.1".
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(RESOURCE + " lacks " + key);
        }
        return value.trim();
    }
}
