// Stand-in for Mekanism's mekanism.client.gui.element.GuiColorPickerSlot (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element;

import java.util.function.Consumer;
import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.window.GuiColorWindow;
import mekanism.common.lib.Color;

/** An 18x18 colour swatch; clicking it opens a colour window that reports the picked colour. */
public class GuiColorPickerSlot extends GuiElement {

    private final boolean handlesAlpha;
    private final Supplier<Color> supplier;
    private final Consumer<Color> consumer;

    public GuiColorPickerSlot(IGuiWrapper gui, int x, int y, boolean handlesAlpha, Supplier<Color> supplier, Consumer<Color> consumer) {
        super(gui, x, y, 18, 18);
        this.handlesAlpha = handlesAlpha;
        this.supplier = supplier;
        this.consumer = consumer;
    }

    public Color getColor() {
        return supplier.get();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int windowX = relativeX + (width - GuiColorWindow.getWindowWidth(handlesAlpha, false)) / 2;
        int windowY = relativeY + height + 2;
        gui().addWindow(new GuiColorWindow(gui(), windowX, windowY, handlesAlpha, supplier.get(), consumer));
    }
}
