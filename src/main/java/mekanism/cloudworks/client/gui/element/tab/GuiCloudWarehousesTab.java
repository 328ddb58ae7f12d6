/*
 * Adds a side tab to a Cloudworks container screen that opens the warehouses window for the same
 * container. The base tab class drives it: it asks this tab for its colour, tooltip and the window
 * type to record, and calls createWindow to build the window, which receives the container given
 * at construction. drawBackgroundOverlay paints the tab face as a scaled machine-block icon.
 */
package mekanism.cloudworks.client.gui.element.tab;

import java.util.function.Supplier;

import mekanism.client.SpecialColors;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.client.gui.GuiCloudWarehousesWindow;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.common.MekanismBlocks;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.util.LangUtils;
import mekanism.common.util.MekanismUtils;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public final class GuiCloudWarehousesTab extends GuiWindowCreatorTab<Void, GuiCloudWarehousesTab> {

    private final ContainerCloudworks container;

    public GuiCloudWarehousesTab(IGuiWrapper gui, int y, ContainerCloudworks container, Supplier<GuiCloudWarehousesTab> self) {
        // Placement is x -26, width 26 and height 18, with y taken from the caller; the background
        // texture is the "null.png" GUI resource.
        super(MekanismUtils.getResource(MekanismUtils.ResourceType.GUI, "null.png"), gui, null,
              -26, y, 26, 18, true, self);
        this.container = container;
    }

    protected Integer getTabColor() {
        return SpecialColors.TAB_CONFIGURATION.argb();
    }

    protected ITextComponent getTooltipText() {
        return new TextComponentString(LangUtils.localize("cloudworks.cloud.tab_warehouses"));
    }

    protected GuiWindow createWindow(SelectedWindowData data) {
        // Centre the 334 pixel wide warehouses window horizontally.
        return new GuiCloudWarehousesWindow(gui(), (getGuiWidth() - 334) / 2, 8, container);
    }

    protected SelectedWindowData getNextWindowData() {
        return new SelectedWindowData(CloudworksWindowTypes.CLOUD_WAREHOUSES);
    }

    protected void drawBackgroundOverlay() {
        // The icon is drawn at scale 0.875, so a 16 pixel item shows as 14 pixels; subtracting 14
        // centres it, so an inner width of 24 puts it 5 pixels in.
        int iconX = getButtonX() + (innerWidth - 14) / 2;
        int iconY = getButtonY() + (innerHeight - 14) / 2;
        gui().renderItemWithOverlay(new ItemStack(MekanismBlocks.MachineBlock, 1, 13),
                                    iconX, iconY, 0.875F, null);
        // Resets the render colour after drawing so colour state left by item rendering does not
        // carry into later GUI drawing.
        MekanismRenderer.resetColor();
    }
}
