/*
 * Creates the same 121-slot grid as the input port window, with each virtual slot bound by index
 * to the output container's port slot. It needs no warnings, so there is no tile lookup or cast on
 * the wrapper.
 */
package mekanism.cloudworks.client.gui;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.slot.GuiVirtualSlot;
import mekanism.client.gui.element.slot.SlotType;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.container.ContainerCloudOutputPort;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.util.text.TextComponentTranslation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** 11×11 view of an output port's buffer, laid out like {@link GuiPortItemsWindow}. */
@SideOnly(Side.CLIENT)
public class GuiPortOutItemsWindow extends GuiWindow {

    private static final int COLUMNS = 11;
    private static final int ROWS = 11;

    public GuiPortOutItemsWindow(IGuiWrapper gui, int x, int y, ContainerCloudOutputPort container) {
        // Same 214 by 226 size: 16 + 18 * 11 and 28 + 18 * 11.
        super(gui, x, y, 16 + 18 * COLUMNS, 28 + 18 * ROWS, new SelectedWindowData(CloudworksWindowTypes.PORT_OUT_ITEMS));
        interactionStrategy = InteractionStrategy.ALL;
        // Slot n goes to column n % 11 and row n / 11; slot 120 is the bottom-right cell at +188,
        // +200.
        for (int slot = 0; slot < COLUMNS * ROWS; slot++) {
            addChild(new GuiVirtualSlot(this, SlotType.NORMAL, gui, relativeX + 8 + (slot % COLUMNS) * 18,
                    relativeY + 20 + (slot / COLUMNS) * 18, container.getPortSlot(slot)));
        }
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawTitleText(new TextComponentTranslation("gui.cloudworks.port_out_items"), 5);
    }
}
