package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's plug-in manager: loads a plug-in JAR or folder by its plugin.yml, enables
 * plug-ins after the ones they depend on, and passes events to registered handlers.
 */
public final class PluginManager {
    private final Server server;
    private final ClassLoader libraries;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new HashSet<>();
    private final List<Loader> loaders = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server, ClassLoader libraries) {
        this.server = server;
        this.libraries = libraries;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin loadPlugin(File file) throws Exception {
        Loader loader = new Loader(file.toURI().toURL(), libraries);
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IllegalArgumentException(file + " has no plugin.yml");
        }
        PluginDescriptionFile description;
        try (InputStream input = descriptor.openStream()) {
            description = PluginDescriptionFile.load(input);
        }
        // Dependencies are not checked at load, unlike Bukkit's loader, which throws
        // UnknownDependencyException for one not yet loaded; here a missing one shows only on
        // enabling.
        loaders.add(loader);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, description, loader);
        plugins.put(description.getName(), plugin);
        return plugin;
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : List.copyOf(plugins.values())) {
            enable(plugin);
        }
    }

    private boolean enable(JavaPlugin plugin) {
        if (enabled.contains(plugin)) {
            return true;
        }
        for (String dependency : plugin.getDescription().getDepend()) {
            JavaPlugin required = plugins.get(dependency);
            if (required == null || !enable(required)) {
                server.getConsoleSender().sendMessage("Could not enable " + plugin.getName()
                        + ": missing dependency " + dependency);
                return false;
            }
        }
        server.getConsoleSender().sendMessage("[" + plugin.getName() + "] Enabling "
                + plugin.getName() + " v" + plugin.getDescription().getVersion());
        enabled.add(plugin);
        // Bukkit fires PluginEnableEvent once onEnable returns; this stub fires no event.
        plugin.onEnable();
        return true;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, where Bukkit also registers a listener's private and
        // protected handlers; the plugin argument is ignored, so registering before it is enabled
        // does not throw as in Bukkit.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    public void callEvent(Event event) {
        // Handlers run in registration order; Bukkit orders them by EventPriority.
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (InvocationTargetException | IllegalAccessException failure) {
                    server.getConsoleSender().sendMessage("Could not pass "
                            + event.getClass().getSimpleName() + ": " + failure.getCause());
                }
            }
        }
    }

    /** Parent-first as Bukkit's is, and, as there, it sees the classes of the other plug-ins. */
    private final class Loader extends URLClassLoader {
        Loader(URL url, ClassLoader parent) {
            super(new URL[] {url}, parent);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException notHere) {
                for (Loader other : loaders) {
                    if (other != this) {
                        try {
                            return other.own(name);
                        } catch (ClassNotFoundException notThere) {
                            // the next plug-in may hold it
                        }
                    }
                }
                throw notHere;
            }
        }

        private Class<?> own(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }
}
