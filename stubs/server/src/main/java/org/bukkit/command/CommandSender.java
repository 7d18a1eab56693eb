package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Stand-in for Bukkit's CommandSender; on Paper it is an Adventure Audience too. */
public interface CommandSender extends Audience {
    void sendMessage(String message);
}
