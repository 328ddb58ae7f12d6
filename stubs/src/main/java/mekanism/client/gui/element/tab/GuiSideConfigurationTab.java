// Stand-in for Mekanism's mekanism.client.gui.element.tab.GuiSideConfigurationTab (outside code, served by no registry): the tab
// of its machine screens that opens the side-configuration window.
package mekanism.client.gui.element.tab;

import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiSideConfiguration;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

/** Left-side tab (y 34) of a tile with side configuration. */
public class GuiSideConfigurationTab extends GuiWindowCreatorTab<TileEntity, GuiSideConfigurationTab> {

    public GuiSideConfigurationTab(IGuiWrapper gui, TileEntity tile, Supplier<GuiSideConfigurationTab> elementSupplier) {
        super(new ResourceLocation("mekanism", "gui/configuration.png"), gui, tile, -26, 34, 26, 18, true, elementSupplier);
    }

    @Override
    protected GuiWindow createWindow(SelectedWindowData data) {
        return new GuiSideConfiguration(gui(), dataSource);
    }

    @Override
    protected SelectedWindowData getNextWindowData() {
        return new SelectedWindowData(GuiSideConfiguration.SIDE_CONFIG);
    }

    @Override
    protected ITextComponent getTooltipText() {
        return new TextComponentString("Configuration");
    }
}
