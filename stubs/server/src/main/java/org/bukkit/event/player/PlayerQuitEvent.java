package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's event that a player has left. */
public final class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
