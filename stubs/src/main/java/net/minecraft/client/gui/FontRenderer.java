// Stand-in for Minecraft 1.12.2's net.minecraft.client.gui.FontRenderer (outside code, served by no registry): only
// what the mod calls. Nothing is drawn: each drawn string is appended to DRAWN so the stand-in host can print what a
// screen shows. Widths follow one plain rule: 6 pixels per visible character; formatting codes (the section sign and
// the character after it) are 0 wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FontRenderer {

    /** Stand-in only: every string drawn since the host last cleared it, in drawing order. */
    public static final List<String> DRAWN = Collections.synchronizedList(new ArrayList<>());

    public static final int CHAR_WIDTH = 6;

    /** FONT_HEIGHT */
    public int field_78288_b = 9;

    private boolean unicode;
    private boolean bidi;

    public FontRenderer() {
    }

    /** Removes formatting codes (a section sign and the character after it). */
    public static String stripFormatting(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private int record(String text, float x) {
        if (text == null) {
            return 0;
        }
        DRAWN.add(text);
        return (int) x + func_78256_a(text) + 1;
    }

    /** drawString */
    public int func_78276_b(String text, int x, int y, int color) {
        return record(text, x);
    }

    /** drawStringWithShadow */
    public int func_175063_a(String text, float x, float y, int color) {
        return record(text, x);
    }

    /** drawString */
    public int func_175065_a(String text, float x, float y, int color, boolean dropShadow) {
        return record(text, x);
    }

    /** drawSplitString: draws each wrapped line. */
    public void func_78279_b(String text, int x, int y, int wrapWidth, int color) {
        for (String line : func_78271_c(text, wrapWidth)) {
            record(line, x);
            y += field_78288_b;
        }
    }

    /** getStringWidth */
    public int func_78256_a(String text) {
        if (text == null) {
            return 0;
        }
        return stripFormatting(text).length() * CHAR_WIDTH;
    }

    /** getCharWidth */
    public int func_78263_a(char character) {
        return character == '\u00a7' ? -1 : CHAR_WIDTH;
    }

    /** trimStringToWidth */
    public String func_78269_a(String text, int width) {
        return func_78262_a(text, width, false);
    }

    /** trimStringToWidth, from the end when reverse is set; formatting codes are kept and cost nothing. */
    public String func_78262_a(String text, int width, boolean reverse) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int used = 0;
        int length = text.length();
        for (int n = 0; n < length; n++) {
            int i = reverse ? length - 1 - n : n;
            char c = text.charAt(i);
            boolean code = !reverse ? c == '\u00a7' && i + 1 < length : i > 0 && text.charAt(i - 1) == '\u00a7';
            if (code) {
                // keep the code pair together
                if (!reverse) {
                    out.append(c).append(text.charAt(i + 1));
                } else {
                    out.insert(0, c).insert(0, text.charAt(i - 1));
                }
                n++;
                continue;
            }
            if (used + CHAR_WIDTH > width) {
                break;
            }
            used += CHAR_WIDTH;
            if (reverse) {
                out.insert(0, c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** listFormattedStringToWidth: splits at newlines, then wraps at spaces (or mid-word when one word is too wide). */
    public List<String> func_78271_c(String text, int wrapWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        int perLine = Math.max(1, wrapWidth / CHAR_WIDTH);
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (stripFormatting(rest).length() > perLine) {
                String head = func_78269_a(rest, perLine * CHAR_WIDTH);
                int cut = head.lastIndexOf(' ');
                if (cut > 0) {
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut + 1);
                } else {
                    lines.add(head);
                    rest = rest.substring(head.length());
                }
            }
            lines.add(rest);
        }
        return lines;
    }

    /** getWordWrappedHeight */
    public int func_78267_b(String text, int wrapWidth) {
        return field_78288_b * func_78271_c(text, wrapWidth).size();
    }

    /** setUnicodeFlag */
    public void func_78264_a(boolean unicodeFlag) {
        this.unicode = unicodeFlag;
    }

    /** getUnicodeFlag */
    public boolean func_82883_a() {
        return unicode;
    }

    /** setBidiFlag */
    public void func_78275_b(boolean bidiFlag) {
        this.bidi = bidiFlag;
    }

    /** getBidiFlag */
    public boolean func_78260_a() {
        return bidi;
    }
}
