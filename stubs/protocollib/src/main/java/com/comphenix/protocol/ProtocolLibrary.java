package com.comphenix.protocol;

/** Stand-in for ProtocolLib's static access to its packet manager. */
public final class ProtocolLibrary {
    static volatile ProtocolManager manager;

    public static ProtocolManager getProtocolManager() {
        return manager;
    }

    private ProtocolLibrary() {
    }
}
