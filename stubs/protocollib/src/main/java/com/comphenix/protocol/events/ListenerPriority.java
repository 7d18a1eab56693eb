package com.comphenix.protocol.events;

/** Stand-in for ProtocolLib's listener priorities. */
public enum ListenerPriority {
    NORMAL
}
