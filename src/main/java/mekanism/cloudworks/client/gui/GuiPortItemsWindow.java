/*
 * Builds the grid from 121 virtual slots, each bound to the port slot with the same index in the
 * container. Each slot's warning is a live check against the tile's blocked buffer index, so the
 * warning moves to another slot as that index changes, without rebuilding the window.
 */
package mekanism.cloudworks.client.gui;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.slot.GuiVirtualSlot;
import mekanism.client.gui.element.slot.SlotType;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.gui.warning.WarningTracker;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.container.ContainerCloudInputPort;
import mekanism.cloudworks.common.tile.TileEntityCloudInput;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.util.text.TextComponentTranslation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * 11×11 view of the input port's staging buffer. The slot the port is currently blocked on shows a warning.
 */
@SideOnly(Side.CLIENT)
public class GuiPortItemsWindow extends GuiWindow {

    private static final int COLUMNS = 11;
    private static final int ROWS = 11;

    public GuiPortItemsWindow(IGuiWrapper gui, int x, int y, ContainerCloudInputPort container) {
        // 11 columns and 11 rows of 18-pixel cells give 16 + 198 = 214 wide by 28 + 198 = 226
        // high.
        super(gui, x, y, 16 + 18 * COLUMNS, 28 + 18 * ROWS, new SelectedWindowData(CloudworksWindowTypes.PORT_ITEMS));
        interactionStrategy = InteractionStrategy.ALL;
        // The wrapper must be a GuiCloudInputPort; any other wrapper fails this cast.
        TileEntityCloudInput tile = ((GuiCloudInputPort) gui).getTileEntity();
        for (int slot = 0; slot < COLUMNS * ROWS; slot++) {
            // Copy of slot for the lambda, since the loop counter changes and cannot be captured.
            int index = slot;
            // Index to cell: slot 13 is column 13 % 11 = 2 and row 13 / 11 = 1, so it sits at +44,
            // +38 from the window origin.
            GuiVirtualSlot virtual = new GuiVirtualSlot(this, SlotType.NORMAL, gui,
                    relativeX + 8 + (slot % COLUMNS) * 18, relativeY + 20 + (slot / COLUMNS) * 18,
                    container.getPortSlot(slot));
            virtual.warning(WarningTracker.WarningType.NO_SPACE_IN_OUTPUT, () -> tile.getBlockedBufferIndex() == index);
            addChild(virtual);
        }
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawTitleText(new TextComponentTranslation("gui.cloudworks.port_items"), 5);
    }
}
