/*
 * Window showing a fixed 6 by 6 grid of hybrid gas/fluid gauges, one per port tank. The tank list
 * is read once, when the window is built. Each gauge's suppliers capture that slot's tank, or null
 * past the end of the list, so unused slots show as empty gauges. Tanks past the 36th are not
 * shown.
 */
package mekanism.cloudworks.client.gui;

import java.util.Collections;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.gauge.GaugeType;
import mekanism.client.gui.element.gauge.GuiHybridGauge;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.cloudworks.common.content.CloudworksHybridTank;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.util.text.TextComponentTranslation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/// Presents the mixed Cloudworks port output tanks in their own window.
@SideOnly(Side.CLIENT)
public class GuiPortOutTanksWindow extends GuiWindow {

    private static final int COLUMNS = 6;
    private static final int ROWS = 6;

    public GuiPortOutTanksWindow(IGuiWrapper gui, int x, int y, TileEntityCloudworksPort tile) {
        super(gui, x, y, 124, 136, new SelectedWindowData(CloudworksWindowTypes.PORT_OUT_TANKS));
        interactionStrategy = InteractionStrategy.ALL;
        for (int tank = 0; tank < COLUMNS * ROWS; tank++) {
            // A per-iteration copy, because the lambdas below can only capture effectively final
            // locals.
            int tankIndex = tank;
            CloudworksHybridTank cell = tankIndex < tile.portTanks().size()
                  ? tile.portTanks().get(tankIndex) : null;
            // Slots are 18 pixels apart. For example, tank 7 sits in column 7 % 6 = 1 and row 7 /
            // 6 = 1, at relativeX + 26, relativeY + 38.
            addChild(new GuiHybridGauge(
                  () -> cell == null ? null : cell.gasView(),
                  () -> cell == null ? Collections.emptyList() : Collections.singletonList(cell.gasView()),
                  () -> cell == null ? null : cell.fluidView(),
                  () -> cell == null ? Collections.emptyList() : Collections.singletonList(cell.fluidView()),
                  GaugeType.SlOT, gui, relativeX + 8 + tank % COLUMNS * 18,
                  relativeY + 20 + tank / COLUMNS * 18));
        }
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawTitleText(new TextComponentTranslation("gui.cloudworks.port_out_tanks"), 5);
    }
}
