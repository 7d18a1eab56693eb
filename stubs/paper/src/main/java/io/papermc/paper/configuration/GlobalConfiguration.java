package io.papermc.paper.configuration;

/**
 * Stand-in for Paper's global configuration class. Only its presence matters: it marks a Paper
 * runtime, so it is on the class path of Paper runs alone.
 */
public final class GlobalConfiguration {
    private GlobalConfiguration() {
    }
}
