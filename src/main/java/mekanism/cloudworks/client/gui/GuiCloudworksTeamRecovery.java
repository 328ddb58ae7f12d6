/*
 * Client screen that shows one page of recovery resources from the tile and asks the server for
 * more as the player scrolls. Each tick compares the tile's view version and offset with the last
 * ones seen. On a change it rebuilds `entries`, which the resource grid reads through a supplier.
 * When the grid nears its scroll end and more entries exist past the loaded page, `requestPage`
 * sends a PAGE request. `requestedOffset` stops the same request from being sent again on every
 * tick.
 */
package mekanism.cloudworks.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.client.gui.GuiConfigurableTile;
import mekanism.client.gui.element.gauge.GaugeType;
import mekanism.client.gui.element.gauge.GuiEnergyGauge;
import mekanism.client.gui.element.tab.GuiEnergyTab;
import mekanism.cloudworks.client.gui.element.GuiCloudQIOResourceGrid;
import mekanism.cloudworks.client.gui.element.GuiTeamRecoveryResourceGrid;
import mekanism.cloudworks.common.inventory.container.ContainerCloudworksTeamRecovery;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.PacketCloudworksTeamRecovery;
import mekanism.cloudworks.common.tile.TileEntityCloudworksTeamRecovery;
import mekanism.common.content.qio.QIOResourceEntry;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public class GuiCloudworksTeamRecovery
      extends GuiConfigurableTile<TileEntityCloudworksTeamRecovery, ContainerCloudworksTeamRecovery> {
    private final List<GuiCloudQIOResourceGrid.Entry> entries = new ArrayList<>();
    private GuiTeamRecoveryResourceGrid resourceGrid;
    /**
     * Starts at the lowest int so that the first page with a valid offset always counts as a
     * change.
     */
    private int lastViewVersion = Integer.MIN_VALUE;
    /**
     * -1 means no page has been shown yet; the tick uses this to tell a first load apart from a
     * page switch.
     */
    private int lastOffset = -1;
    /**
     * Offset of the page request still waiting for an answer, or -1 when none is waiting.
     */
    private int requestedOffset = -1;

    public GuiCloudworksTeamRecovery(EntityPlayer player, TileEntityCloudworksTeamRecovery tile) {
        super(tile, new ContainerCloudworksTeamRecovery(player.field_71071_by, tile));
        dynamicSlots = true;
        titleLabelY = 4;
        // Starts the tile with an empty entry list before any page arrives from the server.
        tile.applyRecoveryState(Collections.emptyList(), -1, 0, -1);
    }

    @Override
    protected void addGuiElements() {
        super.addGuiElements();
        resourceGrid = addButton(new GuiTeamRecoveryResourceGrid(this, 8, 14, () -> entries,
              (ContainerCloudworksTeamRecovery) getContainer()));
        addButton(new GuiEnergyGauge(tileEntity.getMainEnergyContainer(), GaugeType.STANDARD, this, 151, 14));
        addButton(new GuiEnergyTab(this, tileEntity.getMainEnergyContainer(), () -> true));
    }

    private void requestPage(int offset) {
        // Negative offsets become 0. While a request for this same offset is still waiting, the
        // call returns early, so a tick loop near the scroll end sends one packet, not one per
        // tick.
        int checked = Math.max(0, offset);
        if (checked == requestedOffset) {
            return;
        }
        requestedOffset = checked;
        CloudworksNetwork.CHANNEL.sendToServer(new PacketCloudworksTeamRecovery.Request(getContainer()
              .field_75152_c, PacketCloudworksTeamRecovery.Operation.PAGE, null, checked));
    }

    @Override
    public void func_73876_c() {
        super.func_73876_c();
        int viewVersion = tileEntity.getRecoveryViewVersion();
        int offset = tileEntity.getRecoveryOffset();
        // A negative offset means no page is loaded, so nothing is rebuilt. Otherwise the list is
        // rebuilt only when the version or the offset has changed.
        if (offset >= 0 && (viewVersion != lastViewVersion || offset != lastOffset)) {
            // False on the first load, when lastOffset is -1, and on a same-offset refresh with a
            // new version. In those cases the scroll position is kept; it is reset only when the
            // page moves.
            boolean switchedPages = lastOffset >= 0 && offset != lastOffset;
            lastViewVersion = viewVersion;
            lastOffset = offset;
            // Clearing the waiting request lets the next page be requested, even at an offset
            // asked for before.
            requestedOffset = -1;
            entries.clear();
            for (QIOResourceEntry entry : tileEntity.getRecoveryEntries()) {
                entries.add(new GuiCloudQIOResourceGrid.Entry(entry));
            }
            if (switchedPages) {
                resourceGrid.resetScroll();
            }
        }
        int loaded = tileEntity.getRecoveryEntries().size();
        // Start of the next page. For example, offset 0 with 40 entries loaded and a total of 100
        // requests offset 40. The `loaded > 0` check stops requests while the page is empty.
        int next = tileEntity.getRecoveryOffset() + loaded;
        if (loaded > 0 && resourceGrid.nearScrollEnd() && next < tileEntity.getRecoveryTotal()) {
            requestPage(next);
        }
    }

    @Override
    protected void drawForegroundText(int mouseX, int mouseY) {
        // The title is drawn from the tile's name rather than from a translation key.
        drawTitleText(new TextComponentString(tileEntity.func_70005_c_()), 4);
        renderInventoryText();
        super.drawForegroundText(mouseX, mouseY);
    }
}
