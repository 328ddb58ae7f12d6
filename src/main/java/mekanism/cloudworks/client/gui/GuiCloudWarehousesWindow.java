/*
 * Shows a window with three side-by-side resource grids for the player's receiving, transfer and
 * sending warehouses. Each grid is fed by a supplier that rebuilds its entries from the
 * container's current GUI data whenever it is called. The constructor sends the server a "1"
 * warehouse-view action, `close` sends the matching "0", and the foreground draws a title plus one
 * label over each column.
 */
package mekanism.cloudworks.client.gui;

import java.util.ArrayList;
import java.util.List;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.client.gui.element.GuiCloudQIOResourceGrid;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.common.content.qio.QIOResourceEntry;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.util.LangUtils;

import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Presents the player's cloud warehouses by purpose: receiving, transfer and sending.
 */
@SideOnly(Side.CLIENT)
public class GuiCloudWarehousesWindow extends GuiWindow {

    private static final int W = 334;
    private static final int H = 140;

    private final ContainerCloudworks container;
    private final GuiCloudQIOResourceGrid receiving;
    private final GuiCloudQIOResourceGrid transfer;
    private final GuiCloudQIOResourceGrid sending;

    public GuiCloudWarehousesWindow(IGuiWrapper gui, int x, int y, ContainerCloudworks container) {
        super(gui, x, y, W, H, new SelectedWindowData(CloudworksWindowTypes.CLOUD_WAREHOUSES));
        this.container = container;
        interactionStrategy = InteractionStrategy.ALL;

        // Each grid starts 26 pixels below the window top. Column x offsets of 8, 115 and 222 step
        // by 107, and the labels in `renderForeground` use the same x values.
        int top = relativeY + 26;
        receiving = addChild(new GuiCloudQIOResourceGrid(gui, relativeX + 8, top, 5, 6,
                () -> entries(container.guiData().warehouses.receiving)));
        transfer = addChild(new GuiCloudQIOResourceGrid(gui, relativeX + 8 + 107, top, 5, 6,
                () -> entries(container.guiData().warehouses.transfer)));
        sending = addChild(new GuiCloudQIOResourceGrid(gui, relativeX + 8 + 214, top, 5, 6,
                () -> entries(container.guiData().warehouses.sending)));
        container.sendAction(CloudworksNetwork.Operation.WAREHOUSES_VIEW, null, "1");
    }

    /**
     * Adds the mod's GUI prefix, so "wh_sending" is looked up as "gui.cloudworks.wh_sending".
     */
    private String tr(String key) {
        return LangUtils.localize("gui.cloudworks." + key);
    }

    /**
     * Makes a new list on every call, with one grid entry per resource in source order; an empty
     * warehouse list gives an empty grid.
     */
    private List<GuiCloudQIOResourceGrid.Entry> entries(List<QIOResourceEntry> resources) {
        List<GuiCloudQIOResourceGrid.Entry> values = new ArrayList<>();
        for (QIOResourceEntry resource : resources) {
            values.add(new GuiCloudQIOResourceGrid.Entry(resource));
        }
        return values;
    }

    @Override
    public void close() {
        // Ends the view opened at the end of the constructor, before the window closes.
        container.sendAction(CloudworksNetwork.Operation.WAREHOUSES_VIEW, null, "0");
        super.close();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        // Render state is reset both before and after drawing, so it is clean for this window's
        // text and again for whatever draws next.
        MekanismRenderer.resetGuiRenderState();
        super.renderForeground(mouseX, mouseY);
        drawTitleText(new TextComponentTranslation("gui.cloudworks.cloud_warehouses"), 5);
        // Each label scrolls within a 90-pixel width and has its own fixed color.
        drawScrollingString(new TextComponentString(tr("wh_receiving")), 8, 16, IFancyFontRenderer.TextAlignment.LEFT,
              -10038626, 90, 3, false);
        drawScrollingString(new TextComponentString(tr("wh_transfer")), 115, 16, IFancyFontRenderer.TextAlignment.LEFT,
              -1718165, 90, 3, false);
        drawScrollingString(new TextComponentString(tr("wh_sending")), 222, 16, IFancyFontRenderer.TextAlignment.LEFT,
              -8405016, 90, 3, false);
        MekanismRenderer.resetGuiRenderState();
    }
}
