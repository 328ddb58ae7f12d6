/*
 * Shows a 6 by 6 grid of slot gauges, one for each of the input tile's port tanks, with a title
 * drawn on top. Grid cells past the end of the tile's port tank list get no tank and show as empty
 * gauges. Each gauge reads the gas and fluid views of its tank when it draws. It raises a no-space
 * warning when the tile's blocked buffer index points at that tank.
 */
package mekanism.cloudworks.client.gui;

import java.util.Collections;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.gauge.GaugeType;
import mekanism.client.gui.element.gauge.GuiHybridGauge;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.gui.warning.WarningTracker;
import mekanism.cloudworks.common.content.CloudworksHybridTank;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.tile.TileEntityCloudInput;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.util.text.TextComponentTranslation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public class GuiPortTanksWindow extends GuiWindow {

    private static final int COLUMNS = 6;
    private static final int ROWS    = 6;

    public GuiPortTanksWindow(final IGuiWrapper gui, final int x, final int y, final TileEntityCloudInput tile) {
        super(gui, x, y, 124, 136, new SelectedWindowData(CloudworksWindowTypes.PORT_TANKS));
        interactionStrategy = InteractionStrategy.ALL;

        // Every cell is built once, here, from the port tank list as it is now; a tank added to
        // the list later gets no gauge until the window is rebuilt.
        for (int tank = 0; tank < COLUMNS * ROWS; tank++) {
            final CloudworksHybridTank cell = tank < tile.portTanks().size() ? tile.portTanks().get(tank) : null;
            // Gauges sit 18 px apart; for example tank 13 is column 1, row 2, so it is drawn at
            // relativeX + 26 and relativeY + 56.
            GuiHybridGauge gauge = new GuiHybridGauge(
                  () -> cell == null ? null : cell.gasView(),
                  () -> cell == null ? Collections.emptyList() : Collections.singletonList(cell.gasView()),
                  () -> cell == null ? null : cell.fluidView(),
                  () -> cell == null ? Collections.emptyList() : Collections.singletonList(cell.fluidView()),
                  GaugeType.SlOT,
                  gui,
                  relativeX + 8 + (tank % COLUMNS) * 18,
                  relativeY + 20 + (tank / COLUMNS) * 18);
            // The lambda below captures this copy, because the loop counter changes and so cannot
            // be captured.
            final int finalTank = tank;
            // blocked buffer indices of the port tanks start at 121
            gauge.warning(WarningTracker.WarningType.NO_SPACE_IN_OUTPUT, () -> tile.getBlockedBufferIndex() == 121 + finalTank);
            addChild(gauge);
        }
    }

    @Override
    public void renderForeground(final int mouseX, final int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawTitleText(new TextComponentTranslation("gui.cloudworks.port_tanks"), 5);
    }
}
