/*
 * Starts the Spigot build on a StandInServer and checks its startup banner. It also checks that
 * enabling settings.bungeecord in spigot.yml stops the server, reports the setting and leaves no
 * API service registered. A last test checks that LoginBridge.open fails and names the missing
 * seam when one class cannot be loaded. Each server is closed through try-with-resources.
 */
package cn.evtenex.trueuuid.craftbukkit.v1_20_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.evtenex.trueuuid.spigot.v1_20_1.TrueuuidSpigotPlugin;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The Spigot build's start on the stand-in server, and what stops it. */
class StartTest {
    @Test
    void spigotBuildStartsAndShowsItsBanner() throws Exception {
        // Mojang is reachable and configure does nothing, so the server starts with its defaults.
        try (StandInServer started = StandInServer.start(TrueuuidSpigotPlugin.class, true, server -> { })) {
            // Passing the console as the message makes a failed assertion show the whole startup
            // output.
            assertFalse(started.server().isStopped(), started.console());
            assertTrue(started.console().contains("1.0.0 for Spigot 1.20.1"), started.console());
            // The banner reports transport, offline-client policy and admission mode as they stand
            // under the default configuration.
            assertTrue(started.console().contains("transport channel-injector, offline clients admitted,"
                    + " admission PREMIUM_RESERVED"), started.console());
            assertTrue(started.console().contains("Premium verification is active and fails closed."));
        }
    }

    @Test
    void aFailedGateIsReportedAndStopsTheServer() throws Exception {
        try (StandInServer started = StandInServer.start(TrueuuidSpigotPlugin.class, true,
                server -> server.spigot().getConfig().set("settings.bungeecord", true))) {
            assertTrue(started.server().isStopped());
            assertTrue(started.console().contains("settings.bungeecord is enabled in spigot.yml"), started.console());
            // api() looks the service up in the services manager, so null means it was never
            // registered.
            assertNull(started.api());
        }
    }

    @Test
    void aMissingSeamIsReportedByName() throws Exception {
        // Delegates every name to the parent loader except this one class, which it reports as not
        // found.
        ClassLoader withoutEncryptionRequest = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals(LoginSeams.ENCRYPTION_REQUEST)) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        // Both ProtocolLibConnections and LoginBridge get the restricted loader, so every lookup
        // sees the hidden class as absent.
        LoginSeams.UnavailableException failure = assertThrows(LoginSeams.UnavailableException.class,
                () -> LoginBridge.open(withoutEncryptionRequest, ProtocolLibConnections.open(withoutEncryptionRequest)));
        // missing() holds exactly one entry, and it is ENCRYPTION_REQUEST_NEW rather than the raw
        // class name that was hidden.
        assertEquals(List.of(LoginSeams.ENCRYPTION_REQUEST_NEW), failure.missing());
        assertTrue(failure.getMessage().contains(LoginSeams.ENCRYPTION_REQUEST_NEW.describe()));
    }
}
