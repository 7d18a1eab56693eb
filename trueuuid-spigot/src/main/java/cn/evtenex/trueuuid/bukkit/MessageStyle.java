/*
 * Output contract for chat, action-bar and console banner text, each tagged with a Tone;
 * LegacyMessageStyle implements it with legacy colour codes.
 */
package cn.evtenex.trueuuid.bukkit;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface MessageStyle {
    void send(CommandSender recipient, Tone tone, String text);

    void actionBar(Player player, Tone tone, String text);

    void banner(Plugin plugin, List<StartupBanner.Line> lines);
}
