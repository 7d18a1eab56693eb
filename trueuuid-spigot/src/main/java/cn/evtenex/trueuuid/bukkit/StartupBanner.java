/*
 * Builds the three fixed lines of the startup banner that MessageStyle.banner prints: a heading, a
 * policy detail and a verification-state line.
 */
package cn.evtenex.trueuuid.bukkit;

import java.util.List;
import java.util.Objects;

public final class StartupBanner {
    public record Line(String title, Tone tone, String detail) {
        /**
         * All three parts must be non-null. An empty title marks a continuation line that
         * LegacyMessageStyle prints without the wordmark.
         */
        public Line {
            Objects.requireNonNull(title, "title");
            Objects.requireNonNull(tone, "tone");
            Objects.requireNonNull(detail, "detail");
        }
    }

    /**
     * Only the heading has a title, so the wordmark appears on the first line alone. For example,
     * supported=false gives "<pluginVersion> for Spigot 1.20.1 (unsupported candidate)" and a
     * WARNING state line instead of SUCCESS.
     */
    public static List<Line> lines(
            String pluginVersion,
            String platformName,
            String minecraftVersion,
            boolean supported,
            String transport,
            String offlineClients,
            String admission) {
        Line heading = new Line("TrueUUID", Tone.INFO, pluginVersion
                + " for " + platformName + " " + minecraftVersion
                + (supported ? "" : " (unsupported candidate)"));
        Line policy = new Line("", Tone.DETAIL,
                "transport " + transport + ", offline clients " + offlineClients
                        + ", admission " + admission);
        Line state = new Line("", supported ? Tone.SUCCESS : Tone.WARNING,
                "Premium verification is active and fails closed.");
        return List.of(heading, policy, state);
    }

    private StartupBanner() {
    }
}
