/*
 * Drives the Paper plugin class through StandInServer with true as the second argument and checks
 * three outcomes. A clean start prints the banner, Velocity forwarding turned on in the Paper
 * config makes onEnable stop the server, and an offline login gets the offline action bar. Each
 * server is closed by try-with-resources.
 */
package cn.evtenex.trueuuid.paper.v1_20_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtenex.trueuuid.craftbukkit.v1_20_1.StandInServer;

import org.junit.jupiter.api.Test;

import standin.Client;

/** The Paper build on the stand-in server, with Paper's marker on the class path. */
class PaperTest {
    @Test
    void paperBuildStartsAndShowsItsBannerThroughTheComponentLogger() throws Exception {
        try (StandInServer started = StandInServer.start(TrueuuidPaperPlugin.class, true, server -> { })) {
            assertFalse(started.server().isStopped(), started.console());
            // The expected line carries the INFO level and the plugin name before the banner text,
            // so it has to reach the console through the plugin's logger.
            assertTrue(started.console().contains("INFO TrueUUID -   TrueUUID 1.0.0 for Paper 1.20.1"), started.console());
        }
    }

    @Test
    void velocityForwardingStopsTheServer() throws Exception {
        // Setting proxies.velocity.enabled before the plugin enables makes a start check throw.
        // The catch in onEnable then prints its message and shuts the server down.
        try (StandInServer started = StandInServer.start(TrueuuidPaperPlugin.class, true,
                server -> server.spigot().getPaperConfig().set("proxies.velocity.enabled", true))) {
            assertTrue(started.server().isStopped());
            assertTrue(started.console().contains("proxies.velocity.enabled is true"), started.console());
        }
    }

    @Test
    void playersSeeTheActionBarInAdventureStyle() throws Exception {
        try (StandInServer started = StandInServer.start(TrueuuidPaperPlugin.class, true, server -> { })) {
            // The expected text puts the wordmark and a separator before the "Offline account"
            // message that onJoin sends for OFFLINE, the same text the Spigot build shows.
            assertEquals("TrueUUID · Offline account", started.login("bob", Client.Kind.OFFLINE).actionBar());
        }
    }
}
