// Stand-in for Mekanism's mekanism.client.gui.element.text.GuiTextField (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.text;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.TextComponentString;

/**
 * A one-line text box. A click on it gives it focus, a click elsewhere takes focus away; while focused
 * and editable it takes typed characters (up to maxLength), backspace/delete, Ctrl+A and Ctrl+V, and tells the
 * responder about every change.
 */
public class GuiTextField extends GuiElement {

    private static final int KEY_ESCAPE = 1;
    private static final int KEY_BACK = 14;
    private static final int KEY_RETURN = 28;
    private static final int KEY_NUMPADENTER = 156;
    private static final int KEY_DELETE = 211;

    @Nullable
    private final GuiElement parent;
    private String text = "";
    private int maxLength = 32;
    private boolean focused;
    private boolean editable = true;
    private boolean selectedAll;
    @Nullable
    private Consumer<String> responder;
    @Nullable
    private Runnable enterHandler;

    public GuiTextField(IGuiWrapper gui, int x, int y, int width, int height) {
        this(gui, null, x, y, width, height);
    }

    public GuiTextField(IGuiWrapper gui, @Nullable GuiElement parent, int x, int y, int width, int height) {
        super(gui, x, y, width, height);
        this.parent = parent;
    }

    @Nullable
    public GuiElement getParent() {
        return parent;
    }

    public GuiTextField setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            setText(text.substring(0, maxLength));
        }
        return this;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getText() {
        return text;
    }

    public void setText(@Nullable String text) {
        String value = text == null ? "" : text;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
        if (!value.equals(this.text)) {
            this.text = value;
            if (responder != null) {
                responder.accept(value);
            }
        }
    }

    public void setResponder(@Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEnterHandler(@Nullable Runnable enterHandler) {
        this.enterHandler = enterHandler;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        focused = true;
        if (button == 1 && editable) {
            setText("");
        }
    }

    @Override
    public void onScreenClick(double mouseX, double mouseY, int button) {
        super.onScreenClick(mouseX, mouseY, button);
        if (!isMouseOver(mouseX, mouseY)) {
            focused = false;
        }
    }

    @Override
    public boolean keyTyped(char typedChar, int keyCode) {
        if (!focused || !visible || !active) {
            return false;
        }
        if (keyCode == KEY_ESCAPE) {
            focused = false;
            return false;
        }
        if (keyCode == KEY_RETURN || keyCode == KEY_NUMPADENTER) {
            if (enterHandler != null) {
                enterHandler.run();
            }
            return true;
        }
        if (!editable) {
            return true;
        }
        // Edits here happen only at the end of the text: there is no cursor, arrow-key movement or
        // partial selection, unlike Mekanism's field, which wraps the vanilla text box and edits
        // at the cursor.
        if (GuiScreen.func_175278_g(keyCode)) { // Ctrl+A: the whole text is selected, the next edit replaces it
            selectedAll = true;
            return true;
        }
        String kept = selectedAll ? "" : text;
        selectedAll = false;
        if (GuiScreen.func_175279_e(keyCode)) { // Ctrl+V: the clipboard is written in
            setText(kept + GuiScreen.func_146277_j());
            return true;
        }
        // Backspace and Delete both drop the last character in this stub, whereas the
        // vanilla-based field removes the character before or after the cursor.
        if (keyCode == KEY_BACK || keyCode == KEY_DELETE) {
            if (!text.isEmpty()) {
                setText(kept.isEmpty() ? "" : kept.substring(0, kept.length() - 1));
            }
            return true;
        }
        if (typedChar >= ' ' && typedChar != 127 && kept.length() < maxLength) {
            setText(kept + typedChar);
        }
        return true;
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawScrollingString(new TextComponentString(text + (focused ? "_" : "")), 0, (height - 8) / 2F, TextAlignment.LEFT,
              0xE0E0E0, width, 4, false);
    }
}
