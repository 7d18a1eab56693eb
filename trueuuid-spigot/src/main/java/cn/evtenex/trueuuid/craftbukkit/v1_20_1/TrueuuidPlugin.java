/*
 * Enables login verification and serves the TrueUUID API to other plugins. onEnable runs the gates
 * in order: the target file, the Minecraft version and CraftBukkit package, the platform marker
 * classes, direct connections, then the ProtocolLib version. After those it builds LoginBridge and
 * LoginFlow, registers the packet listener, this join and quit listener and the service, and
 * prints the banner. On join, the identity LoginFlow releases is stored by UUID. statusOf and
 * identityOf read that map, and quitting clears it. Subclasses supply the PlatformAdapter, which
 * names the platform and the message style.
 */
package cn.evtenex.trueuuid.craftbukkit.v1_20_1;

import cn.evtenex.trueuuid.api.AccountStatus;
import cn.evtenex.trueuuid.bukkit.StartupBanner;
import cn.evtenex.trueuuid.bukkit.Tone;
import cn.evtenex.trueuuid.bukkit.TrueuuidBukkitApi;
import cn.evtenex.trueuuid.protocol.SessionServer;
import cn.evtenex.trueuuid.server.AdmissionMode;
import cn.evtenex.trueuuid.server.AuthenticatedIdentity;

import com.comphenix.protocol.ProtocolLibrary;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The start of both builds, and the API they serve. Any check that fails at start stops the
 * server, which must not run open without verification.
 */
public abstract class TrueuuidPlugin extends JavaPlugin implements TrueuuidBukkitApi, Listener {
    /**
     * Gives the platform compared with the marker classes, the direct-connection check and the
     * style used for the banner, console errors and action bars.
     */
    private final PlatformAdapter adapter;
    /**
     * Keyed by the UUID of the verified profile. It is concurrent so that API readers on other
     * threads can use it while joins and quits write it.
     */
    private final Map<UUID, AuthenticatedIdentity> identities = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a callback registered while onJoin iterates neither disturbs that loop nor
     * throws ConcurrentModificationException.
     */
    private final List<BiConsumer<Player, AccountStatus>> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Null until onEnable reaches the LoginFlow constructor. registerEvents runs after that, so
     * onJoin never sees it null.
     */
    private LoginFlow flow;

    /**
     * A null adapter fails here, at construction, rather than later inside onEnable.
     */
    protected TrueuuidPlugin(PlatformAdapter adapter) {
        this.adapter = Objects.requireNonNull(adapter, "adapter");
    }

    @Override
    public void onEnable() {
        // Everything runs inside one try, so a failure in any step, including listener
        // registration, ends at shutdown rather than leaving logins unverified.
        try {
            ClassLoader loader = getClassLoader();
            PluginTarget target = PluginTarget.load(loader);
            // GateTest shows "1.20.1-R0.1-SNAPSHOT" with the v1_20_R1 CraftServer passing, while
            // 1.20.2 or a v1_20_R10 package throws.
            ServerCompatibility.requireMinecraft(getServer().getBukkitVersion(), getServer().getClass().getName());
            // The booleans say whether the Spigot and Paper marker classes load. The Spigot build
            // needs (true, false) and the Paper build needs (true, true).
            ServerCompatibility.requirePlatform(adapter.platform(),
                    ServerCompatibility.classPresent(ServerCompatibility.SPIGOT_MARKER, loader),
                    ServerCompatibility.classPresent(ServerCompatibility.PAPER_MARKER, loader));
            adapter.requireDirectConnections(getServer());
            // If ProtocolLib is not loaded, getPlugin returns null and this line throws a
            // NullPointerException, which the catch turns into a shutdown.
            ProtocolLibConnections.requireSupportedVersion(
                    getServer().getPluginManager().getPlugin("ProtocolLib").getDescription().getVersion());
            // The bridge wraps ProtocolLib's connections. LoginFlow uses it for every resolve,
            // send and disconnect.
            LoginBridge bridge = LoginBridge.open(loader, ProtocolLibConnections.open(loader));
            flow = new LoginFlow(this, bridge, new SessionServer());
            ProtocolLibrary.getProtocolManager().addPacketListener(flow);
            getServer().getPluginManager().registerEvents(this, this);
            getServer().getServicesManager().register(TrueuuidBukkitApi.class, this, this, ServicePriority.Normal);
            // The banner reports the target's version, platform, Minecraft version and support
            // flag, the ProtocolLib shape the bridge found, and the PREMIUM_RESERVED admission
            // mode.
            adapter.style().banner(this, StartupBanner.lines(target.version(), target.platform().displayName(),
                    target.minecraftVersion(), target.supported(), bridge.protocolLibShape(), "admitted",
                    AdmissionMode.PREMIUM_RESERVED.name()));
        } catch (Throwable failure) {
            // A failure without a message, such as that NullPointerException, is shown by its
            // toString so the line still names the cause.
            adapter.style().send(getServer().getConsoleSender(), Tone.ERROR, "TrueUUID cannot verify logins here,"
                    + " so the server stops: " + Objects.requireNonNullElse(failure.getMessage(), failure.toString()));
            getServer().shutdown();
        }
    }

    /** Records the identity, tells the callbacks, then shows the player how it was verified. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Empty when no held login matched the player's name, or when reading the profile failed
        // and the connection was denied. In that case nothing is stored and the status stays
        // UNKNOWN.
        flow.joined(player).ifPresent(identity -> identities.put(identity.uuid(), identity));
        // Read back through the map just written, so callbacks and the action bar see this login's
        // status.
        AccountStatus status = statusOf(player.getUniqueId());
        // Callbacks run in registration order on the join event, before the action bar is sent.
        callbacks.forEach(callback -> callback.accept(player, status));
        switch (status) {
            case PREMIUM -> adapter.style().actionBar(player, Tone.SUCCESS, "Premium account verified");
            case OFFLINE -> adapter.style().actionBar(player, Tone.INFO, "Offline account");
            // No verified identity, so no action bar is shown.
            case UNKNOWN -> {
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // After this, statusOf gives UNKNOWN and identityOf gives empty for the player.
        // LoginFlowTest waits for exactly that after closing a channel.
        identities.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public AccountStatus statusOf(UUID uuid) {
        // A UUID with no recorded identity maps to UNKNOWN, never to null.
        return identityOf(uuid).map(AuthenticatedIdentity::status).orElse(AccountStatus.UNKNOWN);
    }

    @Override
    public Optional<AuthenticatedIdentity> identityOf(UUID uuid) {
        return Optional.ofNullable(identities.get(uuid));
    }

    @Override
    public void registerLoginCallback(BiConsumer<Player, AccountStatus> callback) {
        // A null callback is rejected here, so onJoin's loop never meets one.
        callbacks.add(Objects.requireNonNull(callback, "callback"));
    }
}
