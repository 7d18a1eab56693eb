package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's event that a player has finished logging in. */
public final class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
