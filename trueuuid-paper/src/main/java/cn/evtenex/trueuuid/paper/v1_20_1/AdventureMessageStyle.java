/*
 * Formats the plugin's chat, action-bar and startup-log output as Adventure components for Paper.
 * Every non-detail message starts with a bold multi-colour wordmark built once from BrandText
 * glyphs, and the message text is coloured by its Tone. send, actionBar and banner only pick a
 * renderer and hand the result to the Bukkit recipient, player or plugin logger.
 */
package cn.evtenex.trueuuid.paper.v1_20_1;

import cn.evtenex.trueuuid.bukkit.MessageStyle;
import cn.evtenex.trueuuid.bukkit.StartupBanner;
import cn.evtenex.trueuuid.bukkit.Tone;
import cn.evtenex.trueuuid.presentation.BrandText;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class AdventureMessageStyle implements MessageStyle {
    static final TextColor BRAND_LIGHT = TextColor.color(0x129BDD);
    /**
     * Built once when the class loads and shared by every render call, so the glyph list is read
     * only at that point.
     */
    static final Component BRAND = wordmark();

    @Override
    public void send(CommandSender recipient, Tone tone, String text) {
        recipient.sendMessage(render(tone, text));
    }

    @Override
    public void actionBar(Player player, Tone tone, String text) {
        player.sendActionBar(renderActionBar(tone, text));
    }

    @Override
    public void banner(Plugin plugin, List<StartupBanner.Line> lines) {
        for (StartupBanner.Line line : lines) {
            // Logs each line at info level, in list order.
            plugin.getComponentLogger().info(renderBanner(line));
        }
    }

    /**
     * A null text or tone throws NullPointerException before anything is sent. For example,
     * WARNING with "x" gives wordmark, dark-gray " » ", then yellow "x".
     */
    static Component render(Tone tone, String text) {
        final Component body = Component.text(Objects.requireNonNull(text, "text"), color(tone));
        // DETAIL lines read as continuations: they are indented two spaces and carry no wordmark.
        if (tone == Tone.DETAIL) {
            return Component.text("  ").append(body);
        }
        return Component.empty()
                .append(BRAND)
                .append(Component.text(" » ", NamedTextColor.DARK_GRAY))
                .append(body);
    }

    /**
     * The action bar always shows the wordmark, with a "·" separator instead of "»", whatever the
     * tone.
     */
    static Component renderActionBar(Tone tone, String text) {
        return Component.empty()
                .append(BRAND)
                .append(Component.text(" · ", NamedTextColor.DARK_GRAY))
                .append(Component.text(Objects.requireNonNull(text, "text"), color(tone)));
    }

    static Component renderBanner(StartupBanner.Line line) {
        final Component detail = Component.text(line.detail(), color(line.tone()));
        // The title's own text is never shown. Its emptiness only decides whether the wordmark
        // appears before the detail.
        if (line.title().isEmpty()) {
            return Component.text("  ").append(detail);
        }
        return Component.text("  ")
                .append(BRAND)
                .append(Component.text(" "))
                .append(detail);
    }

    static Component wordmark() {
        TextComponent.Builder wordmark = Component.text();
        for (BrandText.Glyph glyph : BrandText.glyphs()) {
            wordmark.append(Component.text(glyph.text(), TextColor.color(glyph.rgb()), TextDecoration.BOLD));
        }
        return wordmark.build();
    }

    static TextColor color(Tone tone) {
        // The switch covers every Tone constant. INFO uses the light brand colour instead of a
        // named colour.
        return switch (Objects.requireNonNull(tone, "tone")) {
            case SUCCESS -> NamedTextColor.GREEN;
            case INFO -> BRAND_LIGHT;
            case WARNING -> NamedTextColor.YELLOW;
            case ERROR -> NamedTextColor.RED;
            case DETAIL -> NamedTextColor.GRAY;
        };
    }
}
