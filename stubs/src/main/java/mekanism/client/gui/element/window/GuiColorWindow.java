// Stand-in for Mekanism's mekanism.client.gui.element.window.GuiColorWindow (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.window;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.lib.Color;

import net.minecraft.util.text.TextComponentString;

/**
 * A colour picker window: a hex text field (RRGGBB, or AARRGGBB when alpha is handled) and a confirm
 * button that hands the colour to the consumer and closes the window.
 */
public class GuiColorWindow extends GuiWindow {

    private final boolean handlesAlpha;
    @Nullable
    private final Consumer<Color> callback;
    private final GuiTextField hex;
    private Color color;

    public GuiColorWindow(IGuiWrapper gui, int x, int y, boolean handlesAlpha, @Nullable Color initial, @Nullable Consumer<Color> callback) {
        super(gui, x, y, getWindowWidth(handlesAlpha, false), getWindowHeight(handlesAlpha), (SelectedWindowData) null);
        this.handlesAlpha = handlesAlpha;
        this.callback = callback;
        this.color = initial == null ? Color.argb(0xFFFFFFFF) : initial;
        interactionStrategy = InteractionStrategy.NONE;
        // This stub builds only a hex field and a confirm button; Mekanism's colour window also
        // offers a visual picker with hue and alpha controls.
        hex = addChild(new GuiTextField(gui, relativeX + 8, relativeY + 20, width - 16, 14).setMaxLength(handlesAlpha ? 8 : 6));
        hex.setText(handlesAlpha ? String.format("%08X", this.color.argb()) : String.format("%06X", this.color.argb() & 0xFFFFFF));
        hex.setResponder(this::parse);
        addChild(new MekanismButton(gui, relativeX + 8, relativeY + height - 24, width - 16, 18, new TextComponentString("OK"),
              this::confirm, null));
    }

    /**
     * The handlesAlpha argument is ignored in this stub, so only the compact flag changes the
     * width: 110 when compact, otherwise 150.
     */
    public static int getWindowWidth(boolean handlesAlpha, boolean compact) {
        return compact ? 110 : 150;
    }

    public static int getWindowHeight(boolean handlesAlpha) {
        return handlesAlpha ? 72 : 64;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
        hex.setText(handlesAlpha ? String.format("%08X", color.argb()) : String.format("%06X", color.argb() & 0xFFFFFF));
    }

    private void parse(String text) {
        try {
            long value = Long.parseLong(text, 16);
            int argb = handlesAlpha && text.length() > 6 ? (int) value : 0xFF000000 | (int) (value & 0xFFFFFF);
            color = Color.argb(argb);
        } catch (NumberFormatException ignored) {
            // keep the last valid colour
        }
    }

    private void confirm() {
        if (callback != null) {
            callback.accept(color);
        }
        close();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawTitleText(new TextComponentString("Color"), 6);
    }
}
