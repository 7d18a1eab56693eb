package org.bukkit.configuration.file;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;

/** Stand-in for a loaded YAML file: values by their full dotted path, as the host sets them. */
public final class YamlConfiguration implements ConfigurationSection {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void set(String path, Object value) {
        values.put(path, value);
    }

    @Override
    public boolean isBoolean(String path) {
        return values.get(path) instanceof Boolean;
    }

    @Override
    public boolean getBoolean(String path) {
        return values.get(path) instanceof Boolean value && value;
    }
}
