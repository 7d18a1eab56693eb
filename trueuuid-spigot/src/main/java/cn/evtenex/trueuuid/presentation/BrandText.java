package cn.evtenex.trueuuid.presentation;

import java.util.List;

/** The TrueUUID wordmark as coloured glyphs, shared by every message style. */
public final class BrandText {
    /** One run of the wordmark in one colour; rgb holds 0xRRGGBB. */
    public record Glyph(String text, int rgb) {
        /** Six lowercase hex digits, as legacy hex colour codes spell them. */
        public String hex() {
            return String.format("%06x", rgb);
        }
    }

    private static final List<Glyph> GLYPHS = List.of(
            new Glyph("True", 0xFFFFFF),
            new Glyph("UUID", 0x129BDD));

    public static List<Glyph> glyphs() {
        return GLYPHS;
    }

    private BrandText() {
    }
}
