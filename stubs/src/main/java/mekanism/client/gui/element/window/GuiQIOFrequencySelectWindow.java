// Stand-in for Mekanism's mekanism.client.gui.element.window.GuiQIOFrequencySelectWindow (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.window;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.custom.GuiFrequencySelector;
import mekanism.common.content.qio.QIOFrequency;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.util.text.TextComponentString;

/** Window for picking, creating or removing the QIO frequency of a tile. */
public class GuiQIOFrequencySelectWindow extends GuiWindow {

    private final GuiFrequencySelector.IGuiColorFrequencySelector<QIOFrequency> selector;

    public GuiQIOFrequencySelectWindow(IGuiWrapper gui, GuiFrequencySelector.IGuiColorFrequencySelector<QIOFrequency> selector,
          SelectedWindowData windowData) {
        super(gui, (gui.getWidth() - 160) / 2, 15, 160, 140, windowData);
        this.selector = selector;
        addChild(new GuiFrequencySelector<>(gui, relativeX + 8, relativeY + 18, width - 16, selector, this::addChild));
    }

    public GuiFrequencySelector.IGuiColorFrequencySelector<QIOFrequency> getSelector() {
        return selector;
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawTitleText(new TextComponentString("QIO Frequency"), 6);
    }
}
