/*
 * Adds a tab to a cloudworks port's screen that opens its QIO filter window. The tab is shown only
 * while the port reports a QIO upgrade. That check is made in the constructor, again on every
 * tick, and before pinned windows are reopened. The window gets the port, the container and the
 * window data it was opened with.
 */
package mekanism.cloudworks.client.gui.element.tab;

import java.util.function.Supplier;

import mekanism.client.SpecialColors;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.cloudworks.client.gui.GuiCloudPortQIOFilterWindow;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import mekanism.common.inventory.container.MekanismTileContainer;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.util.LangUtils;
import mekanism.common.util.MekanismUtils;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public final class GuiCloudPortQIOFilterTab extends GuiWindowCreatorTab<TileEntityCloudworksPort, GuiCloudPortQIOFilterTab> {

    /**
     * Passed unchanged to each filter window, next to the port.
     */
    private final MekanismTileContainer<?> container;

    public GuiCloudPortQIOFilterTab(IGuiWrapper gui, TileEntityCloudworksPort tile, MekanismTileContainer<?> container, Supplier<GuiCloudPortQIOFilterTab> self) {
        // Unlike the cloud tabs, this passes the port itself as the data source and uses a fixed y
        // of 90 instead of a caller-given y.
        super(MekanismUtils.getResource(MekanismUtils.ResourceType.GUI, "button/fuzzy.png"), gui, tile, -26, 90, 26, 18, true, self);
        this.container = container;
        // Sets the starting visibility from the upgrade state, so the tab does not show before the
        // first tick.
        this.visible = tile.hasQIOUpgrade();
    }

    @Override
    protected Integer getTabColor() {
        return SpecialColors.TAB_CONFIGURATION.argb();
    }

    @Override
    protected ITextComponent getTooltipText() {
        return new TextComponentString(LangUtils.localize("cloudworks.port.qio_filters"));
    }

    @Override
    protected GuiWindow createWindow(SelectedWindowData data) {
        // Hands the incoming data through, so the window knows which window data it was opened
        // for.
        return new GuiCloudPortQIOFilterWindow(this.gui(), this.dataSource, this.container, data);
    }

    @Override
    protected SelectedWindowData getNextWindowData() {
        return new SelectedWindowData(CloudworksWindowTypes.PORT_QIO_FILTERS);
    }

    @Override
    public void openPinnedWindows() {
        // Without the upgrade, pinned filter windows are not reopened, matching the hidden tab.
        if (dataSource.hasQIOUpgrade()) {
            super.openPinnedWindows();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Visibility is rechecked after the base tick, so the tab appears or disappears within a
        // tick of the upgrade being added or removed.
        this.visible = this.dataSource.hasQIOUpgrade();
    }
}
