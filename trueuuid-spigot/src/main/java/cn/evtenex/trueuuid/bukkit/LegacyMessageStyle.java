/*
 * Renders plugin messages as legacy colour-code strings for chat lines, action-bar text (converted
 * to components) and console banner lines. Each path first runs the caller's text through literal,
 * so embedded § codes print as '?', and then adds the Tone's colour. Every output except DETAIL
 * chat lines and untitled banner lines also carries the brand wordmark, which is built once when
 * the class initialises.
 */
package cn.evtenex.trueuuid.bukkit;

import cn.evtenex.trueuuid.presentation.BrandText;

import java.util.List;
import java.util.Objects;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class LegacyMessageStyle implements MessageStyle {
    /**
     * Computed once at class initialisation; PREFIX, renderActionBar and renderBanner all reuse
     * this string.
     */
    static final String WORDMARK = legacyWordmark();
    static final String PREFIX = WORDMARK + ChatColor.DARK_GRAY + " » ";

    @Override
    public void send(CommandSender recipient, Tone tone, String text) {
        recipient.sendMessage(render(tone, text));
    }

    @Override
    public void actionBar(Player player, Tone tone, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(renderActionBar(tone, text)));
    }

    @Override
    public void banner(Plugin plugin, List<StartupBanner.Line> lines) {
        for (StartupBanner.Line line : lines) {
            Bukkit.getConsoleSender().sendMessage(renderBanner(line));
        }
    }

    static String render(Tone tone, String text) {
        String body = literal(text);
        // DETAIL lines get a two-space indent instead of the wordmark prefix. For example, (ERROR,
        // "Denied") gives PREFIX + red + "Denied", while (DETAIL, "x") gives "  " + grey + "x".
        return tone == Tone.DETAIL ? "  " + color(tone) + body : PREFIX + color(tone) + body;
    }

    static String renderActionBar(Tone tone, String text) {
        return WORDMARK + ChatColor.DARK_GRAY + " · " + color(tone) + literal(text);
    }

    static String renderBanner(StartupBanner.Line line) {
        // Only the emptiness of the title is used; its text is never printed. An empty title
        // yields an indented continuation line with no wordmark.
        String title = line.title().isEmpty() ? "  "
                : "  " + WORDMARK + ChatColor.RESET + " ";
        return title + color(line.tone()) + literal(line.detail());
    }

    /** Builds the brand glyphs as legacy hex-colour, bold formatting codes. */
    static String legacyWordmark() {
        StringBuilder text = new StringBuilder();
        for (BrandText.Glyph glyph : BrandText.glyphs()) {
            // Writes §x followed by § before each hex digit, which is the Bungee/Spigot hex-colour
            // form. Each glyph is then made bold and appended in order.
            text.append('§').append('x');
            for (char digit : glyph.hex().toCharArray()) {
                text.append('§').append(digit);
            }
            text.append('§').append('l').append(glyph.text());
        }
        return text.toString();
    }

    static ChatColor color(Tone tone) {
        // A null tone throws NullPointerException with the message "tone". The switch covers every
        // Tone constant, so it needs no default.
        return switch (Objects.requireNonNull(tone, "tone")) {
            case SUCCESS -> ChatColor.GREEN;
            case INFO -> ChatColor.AQUA;
            case WARNING -> ChatColor.YELLOW;
            case ERROR -> ChatColor.RED;
            case DETAIL -> ChatColor.GRAY;
        };
    }

    /** Neutralises legacy formatting codes contained in the given text. */
    private static String literal(String text) {
        // The text is required to be non-null. For example, "§cHi" becomes "?cHi", so caller text
        // cannot open its own colour or formatting code.
        return Objects.requireNonNull(text, "text").replace('§', '?');
    }
}
