// Stand-in for Mekanism's mekanism.client.render.IFancyFontRenderer (outside code, served by no registry): only what the mod calls.
package mekanism.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.text.ITextComponent;

/**
 * Text helpers shared by screens, elements and toasts. Nothing is painted; every string goes through the
 * FontRenderer's drawString so the host can record what a screen shows. Coordinates are passed through
 * {@link #textX(float)} / {@link #textY(float)}, which elements override to add their own position.
 */
public interface IFancyFontRenderer {

    FontRenderer getFont();

    int getXSize();

    /**
     * Fixed colours in this stub, where Mekanism reads the title and screen text colours from its
     * configurable special colours.
     */
    default int titleTextColor() {
        return 0x404040;
    }

    default int screenTextColor() {
        return 0x3CFE9A;
    }

    default float textX(float x) {
        return x;
    }

    default float textY(float y) {
        return y;
    }

    static String plain(ITextComponent text) {
        return text == null ? "" : text.func_150260_c();
    }

    default int getStringWidth(String text) {
        FontRenderer font = getFont();
        return font == null || text == null ? 0 : font.func_78256_a(text);
    }

    /** Sends one string to the font renderer at the given (already translated) position. */
    default int emitText(String text, float x, float y, int color) {
        FontRenderer font = getFont();
        if (font == null || text == null) {
            return 0;
        }
        return font.func_78276_b(text, Math.round(x), Math.round(y), color);
    }

    default int drawString(ITextComponent text, int x, int y, int color) {
        return emitText(plain(text), textX(x), textY(y), color);
    }

    default int drawString(String text, int x, int y, int color) {
        return emitText(text, textX(x), textY(y), color);
    }

    default void drawTitleText(ITextComponent text, float y) {
        String value = plain(text);
        float x = Math.max(0, (getXSize() - getStringWidth(value)) / 2F);
        emitText(value, textX(x), textY(y), titleTextColor());
    }

    default void drawTextWithScale(ITextComponent text, float x, float y, int color, float scale) {
        // The scale argument is ignored here: the text is emitted at normal size, where Mekanism's
        // method draws it scaled.
        emitText(plain(text), textX(x), textY(y), color);
    }

    default void drawScrollingString(ITextComponent text, float x, float y, TextAlignment alignment, int color, float width,
          float margin, boolean shadow) {
        drawScaledScrollingString(text, x, y, alignment, color, width, margin, shadow, 1F, 0L);
    }

    /** Width defaults to the renderer's own width less the offset and margin on both sides. */
    default void drawScrollingString(ITextComponent text, float x, float y, TextAlignment alignment, int color, float margin,
          boolean shadow) {
        drawScrollingString(text, x, y, alignment, color, getXSize() - x - 2 * margin, margin, shadow);
    }

    default void drawScaledScrollingString(ITextComponent text, float x, float y, TextAlignment alignment, int color, float width,
          float margin, boolean shadow, float scale, long timeOpened) {
        String value = plain(text);
        // Unlike Mekanism, this stub never scrolls: text wider than the space is emitted once,
        // starting at x plus the margin, and the shadow and timeOpened arguments are ignored.
        float textWidth = getStringWidth(value) * scale;
        float left = x + margin;
        if (textWidth < width - 2 * margin) {
            if (alignment == TextAlignment.CENTER) {
                left = x + (width - textWidth) / 2F;
            } else if (alignment == TextAlignment.RIGHT) {
                left = x + width - margin - textWidth;
            }
        }
        emitText(value, textX(left), textY(y), color);
    }

    default void drawWrappedTextWithScale(ITextComponent text, float x, float y, int color, float maxLength, float scale) {
        new WrappedTextRenderer(this, plain(text)).renderWithScale(x, y, color, maxLength, scale);
    }

    enum TextAlignment {
        LEFT,
        CENTER,
        RIGHT
    }

    /** Splits a text into lines that fit a width and draws them one under the other. */
    class WrappedTextRenderer {

        private final IFancyFontRenderer renderer;
        private final String text;

        public WrappedTextRenderer(IFancyFontRenderer renderer, String text) {
            this.renderer = renderer;
            this.text = text == null ? "" : text;
        }

        public WrappedTextRenderer(IFancyFontRenderer renderer, ITextComponent text) {
            this(renderer, plain(text));
        }

        public List<String> lines(float maxLength) {
            List<String> lines = new ArrayList<>();
            for (String paragraph : text.split("\n", -1)) {
                StringBuilder line = new StringBuilder();
                for (String word : paragraph.split(" ")) {
                    String candidate = line.length() == 0 ? word : line + " " + word;
                    if (line.length() > 0 && renderer.getStringWidth(candidate) > maxLength) {
                        lines.add(line.toString());
                        line = new StringBuilder(word);
                    } else {
                        line = new StringBuilder(candidate);
                    }
                }
                lines.add(line.toString());
            }
            return lines;
        }

        public int renderWithScale(float x, float y, int color, float maxLength, float scale) {
            FontRenderer font = renderer.getFont();
            int lineHeight = font == null ? 9 : font.field_78288_b;
            List<String> lines = lines(scale == 0 ? maxLength : maxLength / scale);
            for (int i = 0; i < lines.size(); i++) {
                // Lines are spaced by the scaled height but each is emitted at normal size, where
                // Mekanism draws them scaled.
                renderer.emitText(lines.get(i), renderer.textX(x), renderer.textY(y + i * lineHeight * scale), color);
            }
            return lines.size();
        }
    }
}
