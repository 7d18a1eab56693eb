package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Bukkit's services manager: one provider per service interface. */
public final class ServicesManager {
    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.put(service, provider);
    }

    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }
}
