package org.bukkit.event;

/** Stand-in for Bukkit's marker of classes with event handlers. */
public interface Listener {
}
