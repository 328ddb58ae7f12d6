/*
 * Adds a tab that opens the cloud upgrade window for the shared cloudworks container. The tab has
 * no tile, so its data type is Void. Its icon is whatever stack CloudworksUpgradeItems gives for
 * the speed upgrade, fetched again on every draw.
 */
package mekanism.cloudworks.client.gui.element.tab;

import java.util.function.Supplier;

import mekanism.client.SpecialColors;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.api.module.CloudworksUpgradeItems;
import mekanism.cloudworks.client.gui.GuiCloudUpgradeWindow;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.common.Upgrade;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.util.LangUtils;
import mekanism.common.util.MekanismUtils;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public final class GuiCloudUpgradeTab extends GuiWindowCreatorTab<Void, GuiCloudUpgradeTab> {

    /**
     * Passed unchanged to each upgrade window this tab creates.
     */
    private final ContainerCloudworks container;

    public GuiCloudUpgradeTab(IGuiWrapper gui, int y, ContainerCloudworks container, Supplier<GuiCloudUpgradeTab> self) {
        super(MekanismUtils.getResource(MekanismUtils.ResourceType.GUI, "null.png"), gui, null, -26, y, 26, 18, true, self);
        this.container = container;
    }

    @Override
    protected Integer getTabColor() {
        return SpecialColors.TAB_CONFIGURATION.argb();
    }

    @Override
    protected ITextComponent getTooltipText() {
        return new TextComponentString(LangUtils.localize("cloudworks.cloud.tab_upgrade"));
    }

    @Override
    protected GuiWindow createWindow(SelectedWindowData data) {
        // Centres a 198-wide span: a GUI 256 wide gives (256 - 198) / 2 = 29. The top is fixed at
        // 8.
        return new GuiCloudUpgradeWindow(this.gui(), (getGuiWidth() - 198) / 2, 8, container);
    }

    @Override
    protected SelectedWindowData getNextWindowData() {
        // Returns a shared constant rather than building a new SelectedWindowData on each call.
        return CloudworksWindowTypes.CLOUD_UPGRADE_DATA;
    }

    @Override
    protected void drawBackgroundOverlay() {
        // Centres the 14-pixel icon, which is a 16-pixel item at 0.875 scale, inside the button's
        // inner area.
        int xP = getButtonX() + (this.innerWidth - 14) / 2;
        int yP = getButtonY() + (this.innerHeight - 14) / 2;
        // The icon stack is asked for on every draw rather than being stored in a field.
        this.gui().renderItemWithOverlay(CloudworksUpgradeItems.currentStack(Upgrade.SPEED), xP, yP, 0.875F, null);
        // Resets the render colour so the item rendering does not tint later drawing.
        MekanismRenderer.resetColor();
    }
}
