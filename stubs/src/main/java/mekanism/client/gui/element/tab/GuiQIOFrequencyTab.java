// Stand-in for Mekanism's mekanism.client.gui.element.tab.GuiQIOFrequencyTab (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.tab;

import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiQIOFrequencySelectWindow;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

/** Left-side tab (y 6) that opens the QIO frequency selection window for a tile. */
public abstract class GuiQIOFrequencyTab<TILE> extends GuiWindowCreatorTab<TILE, GuiQIOFrequencyTab<TILE>> {

    public static final SelectedWindowData.WindowType QIO_FREQUENCY_WINDOW = SelectedWindowData.WindowType.register(
          new ResourceLocation("mekanism", "qio_frequency_select"), "qio_frequency_select", true);

    @SuppressWarnings("unchecked")
    public GuiQIOFrequencyTab(IGuiWrapper gui, TILE tile, Supplier<? extends GuiQIOFrequencyTab<TILE>> elementSupplier) {
        super(new ResourceLocation("mekanism", "gui/qio_frequency.png"), gui, tile, -26, 6, 26, 18, true,
              (Supplier<GuiQIOFrequencyTab<TILE>>) elementSupplier);
    }

    @Override
    protected abstract GuiQIOFrequencySelectWindow createWindow(SelectedWindowData data);

    @Override
    protected SelectedWindowData getNextWindowData() {
        return new SelectedWindowData(QIO_FREQUENCY_WINDOW);
    }

    @Override
    protected ITextComponent getTooltipText() {
        // The tooltip is a fixed English string in this stub, while Mekanism gives a translated
        // text.
        return new TextComponentString("Frequency");
    }
}
