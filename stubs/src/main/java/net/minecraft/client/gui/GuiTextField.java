// Stand-in for Minecraft 1.12.2's net.minecraft.client.gui.GuiTextField (outside code, served by no registry): only
// what the mod calls. A plain one-line editor: text, cursor and selection, max length, focus on click, key editing
// (typing, backspace/delete, home/end, arrows, Ctrl+A/C/V/X through the static clipboard), optional validator.
package net.minecraft.client.gui;

import com.google.common.base.Predicate;

import org.lwjgl.input.Keyboard;

/**
 * Holds one line of text with a cursor and a selection end, clamps both into the text on every
 * move, and sends typing, deletion, clipboard keys and clicks through writeText and
 * deleteFromCursor, where the validator and the max length apply. Unlike Minecraft, this stub
 * keeps no scroll offset and no cursor blink counter, so updateCursorCounter does nothing, and
 * setDisabledTextColour discards its value.
 */
public class GuiTextField extends Gui {

    private final int id;
    private final FontRenderer font;
    /** x */
    public int field_146209_f;
    /** y */
    public int field_146210_g;
    /** width */
    public int field_146218_h;
    /** height */
    public int field_146219_i;

    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private int selectionEnd;
    private boolean focused;
    private boolean enabled = true;
    private boolean visible = true;
    private boolean background = true;
    private boolean canLoseFocus = true;
    private int textColor = 0xE0E0E0;
    private Predicate<String> validator = s -> true;

    public GuiTextField(int componentId, FontRenderer fontRenderer, int x, int y, int width, int height) {
        this.id = componentId;
        this.font = fontRenderer;
        this.field_146209_f = x;
        this.field_146210_g = y;
        this.field_146218_h = width;
        this.field_146219_i = height;
    }

    /** getId */
    public int func_175206_d() {
        return id;
    }

    /** updateCursorCounter */
    public void func_146178_a() {
    }

    /** setText */
    public void func_146180_a(String value) {
        if (value == null) {
            value = "";
        }
        if (!validator.apply(value)) {
            return;
        }
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        func_146202_e();
    }

    /** getText */
    public String func_146179_b() {
        return text;
    }

    /** getSelectedText */
    public String func_146207_c() {
        int start = Math.min(cursor, selectionEnd);
        int end = Math.max(cursor, selectionEnd);
        return text.substring(start, end);
    }

    /** setValidator */
    public void func_175205_a(Predicate<String> predicate) {
        this.validator = predicate == null ? s -> true : predicate;
    }

    private static boolean allowed(char c) {
        return c >= ' ' && c != 127 && c != '\u00a7';
    }

    private static String filter(String input) {
        StringBuilder out = new StringBuilder();
        for (char c : input.toCharArray()) {
            if (allowed(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** writeText: replaces the selection with the (filtered) text, within the max length. */
    public void func_146191_b(String input) {
        int start = Math.min(cursor, selectionEnd);
        int end = Math.max(cursor, selectionEnd);
        String insert = filter(input);
        int room = maxLength - text.length() + (end - start);
        if (room < insert.length()) {
            insert = insert.substring(0, Math.max(0, room));
        }
        String result = text.substring(0, start) + insert + text.substring(end);
        if (validator.apply(result)) {
            text = result;
            func_146190_e(start + insert.length());
        }
    }

    /** deleteFromCursor: deletes the selection, or num characters from the cursor (negative = backwards). */
    public void func_146175_b(int num) {
        if (text.isEmpty()) {
            return;
        }
        if (selectionEnd != cursor) {
            func_146191_b("");
            return;
        }
        int from = num < 0 ? Math.max(0, cursor + num) : cursor;
        int to = num < 0 ? cursor : Math.min(text.length(), cursor + num);
        String result = text.substring(0, from) + text.substring(to);
        if (validator.apply(result)) {
            text = result;
            func_146190_e(from);
        }
    }

    /** getMaxStringLength */
    public int func_146208_g() {
        return maxLength;
    }

    /** setMaxStringLength */
    public void func_146203_f(int length) {
        maxLength = length;
        if (text.length() > length) {
            text = text.substring(0, length);
        }
        func_146190_e(cursor);
    }

    /** getCursorPosition */
    public int func_146198_h() {
        return cursor;
    }

    /** setCursorPosition (also clears the selection) */
    public void func_146190_e(int pos) {
        cursor = Math.max(0, Math.min(text.length(), pos));
        selectionEnd = cursor;
    }

    /** setCursorPositionZero */
    public void func_146196_d() {
        func_146190_e(0);
    }

    /** setCursorPositionEnd */
    public void func_146202_e() {
        func_146190_e(text.length());
    }

    /** getSelectionEnd */
    public int func_146186_n() {
        return selectionEnd;
    }

    /** setSelectionPos */
    public void func_146199_i(int pos) {
        selectionEnd = Math.max(0, Math.min(text.length(), pos));
    }

    /** textboxKeyTyped: returns true when the key was used. */
    public boolean func_146201_a(char typedChar, int keyCode) {
        if (!focused) {
            return false;
        }
        if (GuiScreen.func_175278_g(keyCode)) {
            cursor = text.length();
            selectionEnd = 0;
            return true;
        }
        if (GuiScreen.func_175280_f(keyCode)) {
            GuiScreen.func_146275_d(func_146207_c());
            return true;
        }
        if (GuiScreen.func_175279_e(keyCode)) {
            if (enabled) {
                func_146191_b(GuiScreen.func_146277_j());
            }
            return true;
        }
        if (GuiScreen.func_175277_d(keyCode)) {
            GuiScreen.func_146275_d(func_146207_c());
            if (enabled) {
                func_146191_b("");
            }
            return true;
        }
        switch (keyCode) {
            // Unlike Minecraft, where Ctrl with backspace, delete or the arrow keys works on whole
            // words, this stub ignores Ctrl here and always moves or deletes one character.
            case Keyboard.KEY_BACK:
                if (enabled) {
                    func_146175_b(-1);
                }
                return true;
            case Keyboard.KEY_DELETE:
                if (enabled) {
                    func_146175_b(1);
                }
                return true;
            case Keyboard.KEY_HOME:
                if (GuiScreen.func_146272_n()) {
                    func_146199_i(0);
                } else {
                    func_146196_d();
                }
                return true;
            case Keyboard.KEY_END:
                if (GuiScreen.func_146272_n()) {
                    func_146199_i(text.length());
                } else {
                    func_146202_e();
                }
                return true;
            case Keyboard.KEY_LEFT:
                if (GuiScreen.func_146272_n()) {
                    func_146199_i(selectionEnd - 1);
                } else {
                    func_146190_e(cursor - 1);
                }
                return true;
            case Keyboard.KEY_RIGHT:
                if (GuiScreen.func_146272_n()) {
                    func_146199_i(selectionEnd + 1);
                } else {
                    func_146190_e(cursor + 1);
                }
                return true;
            default:
                if (allowed(typedChar)) {
                    if (enabled) {
                        func_146191_b(Character.toString(typedChar));
                    }
                    return true;
                }
                return false;
        }
    }

    /** mouseClicked: focuses when inside (if focus can be lost) and moves the cursor to the clicked character. */
    public boolean func_146192_a(int mouseX, int mouseY, int mouseButton) {
        boolean inside = mouseX >= field_146209_f && mouseX < field_146209_f + field_146218_h && mouseY >= field_146210_g
              && mouseY < field_146210_g + field_146219_i;
        if (canLoseFocus) {
            func_146195_b(inside);
        }
        if (focused && inside && mouseButton == 0) {
            int offset = mouseX - field_146209_f - (background ? 4 : 0);
            // Unlike Minecraft, which measures from the scrolled start of the text, this stub
            // always measures from the first character, because it has no scroll offset.
            func_146190_e(font.func_78269_a(text, Math.max(0, offset)).length());
            return true;
        }
        return false;
    }

    /** drawTextBox: records the text through the FontRenderer when visible. */
    public void func_146194_f() {
        // Unlike Minecraft, which draws the box background, the cursor, the selection highlight
        // and only the scrolled part that fits the width, this stub draws just the whole text, and
        // nothing when the text is empty.
        if (visible && !text.isEmpty()) {
            font.func_175063_a(text, field_146209_f + (background ? 4 : 0), field_146210_g, textColor);
        }
    }

    /** setTextColor */
    public void func_146193_g(int color) {
        textColor = color;
    }

    /** setDisabledTextColour */
    public void func_146204_h(int color) {
    }

    /** setFocused */
    public void func_146195_b(boolean isFocused) {
        focused = isFocused;
    }

    /** isFocused */
    public boolean func_146206_l() {
        return focused;
    }

    /** setEnabled */
    public void func_146184_c(boolean isEnabled) {
        enabled = isEnabled;
    }

    /** setCanLoseFocus */
    public void func_146205_d(boolean canLose) {
        canLoseFocus = canLose;
    }

    /** getEnableBackgroundDrawing */
    public boolean func_146181_i() {
        return background;
    }

    /** setEnableBackgroundDrawing */
    public void func_146185_a(boolean enable) {
        background = enable;
    }

    /** getWidth */
    public int func_146200_o() {
        return background ? field_146218_h - 8 : field_146218_h;
    }

    /** getVisible */
    public boolean func_146176_q() {
        return visible;
    }

    /** setVisible */
    public void func_146189_e(boolean isVisible) {
        visible = isVisible;
    }
}
