/*
 * Starts a CraftServer inside the test JVM, with a Mojang service whose URL is published through a
 * system property so SessionServer reaches it. ProtocolLib and the given plugin are then loaded
 * from wherever their classes were loaded. Standard output is redirected only while the server
 * starts and is restored afterwards. close shuts the server down and then stops the Mojang
 * service.
 */
package cn.evtenex.trueuuid.craftbukkit.v1_20_1;

import cn.evtenex.trueuuid.bukkit.TrueuuidBukkitApi;
import cn.evtenex.trueuuid.protocol.SessionServer;

import com.comphenix.protocol.ProtocolLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.craftbukkit.v1_20_R1.CraftServer;

import standin.Client;
import standin.Mojang;

/**
 * The stand-in server with ProtocolLib's stand-in and a TrueUUID build loaded from this class
 * path, as the example loads them from JARs; console holds what it printed while starting.
 */
public record StandInServer(CraftServer server, Mojang mojang, String console) implements AutoCloseable {
    public static StandInServer start(Class<?> plugin, boolean mojangReachable, Consumer<CraftServer> configure)
            throws Exception {
        Mojang mojang = new Mojang(mojangReachable, List.of("Alice", "Carol"));
        System.setProperty(SessionServer.BASE_URL_PROPERTY, mojang.serve());
        // The real stream is kept so the finally block can restore it even when starting throws.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Autoflush is on so each println lands in the buffer at once.
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        try {
            CraftServer server = new CraftServer(mojang, StandInServer.class.getClassLoader());
            configure.accept(server);
            // ProtocolLib is loaded ahead of the plugin under test, and enablePlugins then enables
            // both.
            server.getPluginManager().loadPlugin(location(ProtocolLib.class));
            server.getPluginManager().loadPlugin(location(plugin));
            server.getPluginManager().enablePlugins();
            // The console text is copied here, before finally restores System.out, so output after
            // start is not included.
            return new StandInServer(server, mojang, console.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(out);
        }
    }

    /**
     * Resolves the JAR or class directory that holds the class; toURI decodes escaped characters
     * such as spaces in the path.
     */
    private static File location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    public TrueuuidBukkitApi api() {
        return server.getServicesManager().load(TrueuuidBukkitApi.class);
    }

    public Client.Result login(String name, Client.Kind kind) throws Exception {
        return Client.login(server, name, kind);
    }

    @Override
    public void close() {
        server.shutdown();
        mojang.stop();
    }
}
