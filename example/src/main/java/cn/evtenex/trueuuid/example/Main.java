/*
 * Parses a platform word, key=value options and Name:kind clients from the command line, then
 * starts a Mojang session service and builds the server on that service. On Paper runs the server
 * gets a class loader that adds Paper's marker JAR. Both plug-ins are loaded before either is
 * enabled, and clients log in only if enabling left the server running. The server and the session
 * service are stopped in a finally block, so they stop even when a login throws.
 */
package cn.evtenex.trueuuid.example;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.craftbukkit.v1_20_R1.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.Client;
import standin.Mojang;

/**
 * The host's part, and no more: starts the stand-in Spigot or Paper 1.20.1 server, loads
 * ProtocolLib's stand-in and the built TrueUUID JAR from their plugin.yml, enables them, then logs
 * the given clients in and prints what the console, the clients and TrueUUID's API show.
 */
public final class Main {
    private static final String USAGE = "usage: java -jar example/target/trueuuid-example.jar spigot|paper"
            + " [bungeecord=true] [velocity=true] [protocollib=5.0.9] [accounts=Alice,Carol] [mojang=unreachable]"
            + " [Name:premium|offline|assisted ...]";

    public static void main(String[] arguments) throws Exception {
        // The platform word picks the plug-in JAR, trueuuid-spigot.jar or trueuuid-paper.jar, and
        // whether Paper's marker JAR is added.
        if (arguments.length == 0 || !List.of("spigot", "paper").contains(arguments[0])) {
            System.err.println(USAGE);
            System.exit(2);
        }
        String platform = arguments[0];
        Map<String, String> options = new HashMap<>();
        List<String[]> clients = new ArrayList<>();
        // Each later argument is split at its first '=' into an option, so accounts=Alice,Carol
        // gives key accounts and value Alice,Carol; otherwise it is split at its first ':' into
        // name and kind, so Bob:premium gives {Bob, premium}. A repeated option keeps its last
        // value.
        for (String argument : Arrays.asList(arguments).subList(1, arguments.length)) {
            if (argument.contains("=")) {
                options.put(argument.substring(0, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1));
            } else if (argument.contains(":")) {
                clients.add(argument.split(":", 2));
            } else {
                System.err.println(USAGE);
                System.exit(2);
            }
        }
        // The directory of the running JAR, against which the paper/ and plugins/ JARs are
        // resolved.
        Path home = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        if (options.containsKey("protocollib")) {
            // The ProtocolLib plug-in reads this property whenever its description is asked for,
            // so it reports this version instead of its plugin.yml's.
            System.setProperty("protocollib.version", options.get("protocollib"));
        }
        // Only mojang=unreachable passes false as the first argument; any other value, or none,
        // passes true.
        Mojang mojang = new Mojang(!"unreachable".equals(options.get("mojang")),
                List.of(options.getOrDefault("accounts", "").split(",")));
        // Set before any plug-in is loaded or enabled.
        System.setProperty("trueuuid.sessionServer", mojang.serve());
        // Paper's marker class is on the server's class path on a Paper run alone.
        ClassLoader libraries = platform.equals("paper")
                ? new URLClassLoader(new URL[] {home.resolve("paper/stub-paper.jar").toUri().toURL()}, Main.class.getClassLoader())
                : Main.class.getClassLoader();
        CraftServer server = new CraftServer(mojang, libraries);
        // setting turns exact true and false into Booleans, so the configs hold booleans unless
        // the option was mistyped.
        server.spigot().getConfig().set("settings.bungeecord", setting(options.getOrDefault("bungeecord", "false")));
        server.spigot().getPaperConfig().set("proxies.velocity.enabled", setting(options.getOrDefault("velocity", "false")));
        // ProtocolLib is loaded first; enablePlugins then enables both, and ProtocolLib's enable
        // hooks the server's listening channel.
        server.getPluginManager().loadPlugin(home.resolve("plugins/stub-protocollib.jar").toFile());
        Plugin trueuuid = server.getPluginManager().loadPlugin(home.resolve("plugins/trueuuid-" + platform + ".jar").toFile());
        try {
            server.getPluginManager().enablePlugins();
            // If enabling stopped the server, no client logs in, but the finally block still shuts
            // both services down.
            if (!server.isStopped()) {
                logIn(server, trueuuid, clients);
            }
        } finally {
            server.shutdown();
            mojang.stop();
        }
    }

    /** A setting that is not true or false stays text, which the server cannot read as a boolean. */
    private static Object setting(String value) {
        // Only lowercase true and false convert, so True or yes stays a String.
        return value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value;
    }

    private static void logIn(CraftServer server, Plugin trueuuid, List<String[]> clients) throws Exception {
        // As another plug-in would; the host links no plug-in class, so it calls the API reflectively.
        Class<?> api = trueuuid.getClass().getClassLoader().loadClass("cn.evtenex.trueuuid.bukkit.TrueuuidBukkitApi");
        // The service is looked up by the API class from the plug-in's own loader, the one
        // TrueUUID registered it under.
        Object service = server.getServicesManager().load(api);
        Method statusOf = api.getMethod("statusOf", UUID.class);
        Method identityOf = api.getMethod("identityOf", UUID.class);
        // TrueUUID calls this with each player and the status it settled at login, printed as it
        // arrives.
        BiConsumer<Player, Object> callback = (player, status) ->
                System.out.println("login callback: " + player.getName() + " " + status);
        api.getMethod("registerLoginCallback", BiConsumer.class).invoke(service, callback);
        List<UUID> joined = new ArrayList<>();
        for (String[] client : clients) {
            // The kind is upper-cased, so premium becomes PREMIUM; a kind that names no
            // Client.Kind constant throws IllegalArgumentException out of logIn and main.
            Client.Result result = Client.login(server, client[0], Client.Kind.valueOf(client[1].toUpperCase(Locale.ROOT)));
            String label = client[0] + ":" + client[1];
            // A non-null disconnect reason means the login was refused; otherwise the result
            // carries the profile the client joined with.
            if (result.disconnect() != null) {
                System.out.println(label + " refused: " + result.disconnect());
            } else {
                UUID uuid = result.profile().getId();
                // Joined UUIDs are kept so the API is queried once more after every client has
                // tried to log in.
                joined.add(uuid);
                System.out.println(label + " joined as " + result.profile().getName() + " " + uuid + " "
                        + statusOf.invoke(service, uuid) + ", action bar \"" + result.actionBar() + "\"");
            }
        }
        for (UUID uuid : joined) {
            System.out.println("API statusOf(" + uuid + ") = " + statusOf.invoke(service, uuid)
                    + ", identityOf = " + identityOf.invoke(service, uuid));
        }
    }
}
