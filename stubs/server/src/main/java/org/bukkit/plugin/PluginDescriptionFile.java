package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's plugin.yml: name, version, main class and hard dependencies. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;

    public PluginDescriptionFile(String name, String version, String main, List<String> depend) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.depend = List.copyOf(depend);
    }

    /** Name, version and main are required, as Bukkit requires them. */
    @SuppressWarnings("unchecked")
    static PluginDescriptionFile load(InputStream input) {
        Map<String, Object> yaml = new Yaml().load(input);
        return new PluginDescriptionFile(required(yaml, "name"), required(yaml, "version"),
                required(yaml, "main"), (List<String>) yaml.getOrDefault("depend", List.of()));
    }

    private static String required(Map<String, Object> yaml, String key) {
        // A missing key throws NullPointerException here, where Bukkit throws
        // InvalidDescriptionException; other plugin.yml fields, soft dependencies among them, are
        // not read.
        return String.valueOf(Objects.requireNonNull(yaml.get(key), "plugin.yml lacks " + key));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }
}
