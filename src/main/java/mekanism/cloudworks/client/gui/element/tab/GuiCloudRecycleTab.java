/*
 * Adds a tab that opens the cloud recycle window for the shared cloudworks container. The tab has
 * no tile, so its data type is Void. It is drawn with the meta 8 variant of MachineBlock4 as its
 * icon.
 */
package mekanism.cloudworks.client.gui.element.tab;

import java.util.function.Supplier;

import mekanism.client.SpecialColors;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.client.gui.GuiCloudRecycleWindow;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.common.MekanismBlocks;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.util.LangUtils;
import mekanism.common.util.MekanismUtils;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public final class GuiCloudRecycleTab extends GuiWindowCreatorTab<Void, GuiCloudRecycleTab> {

    /**
     * Passed unchanged to each recycle window this tab creates.
     */
    private final ContainerCloudworks container;

    public GuiCloudRecycleTab(IGuiWrapper gui, int y, ContainerCloudworks container, Supplier<GuiCloudRecycleTab> self) {
        super(MekanismUtils.getResource(MekanismUtils.ResourceType.GUI, "null.png"), gui, null, -26, y, 26, 18, true, self);
        this.container = container;
    }

    @Override
    protected Integer getTabColor() {
        return SpecialColors.TAB_CONFIGURATION.argb();
    }

    @Override
    protected ITextComponent getTooltipText() {
        return new TextComponentString(LangUtils.localize("cloudworks.cloud.tab_recycle"));
    }

    @Override
    protected GuiWindow createWindow(SelectedWindowData data) {
        // Centres a 243-wide span: a GUI 256 wide gives (256 - 243) / 2 = 6, and any GUI narrower
        // than 243 gives a negative x. The top is fixed at 8.
        return new GuiCloudRecycleWindow(this.gui(), (getGuiWidth() - 243) / 2, 8, container);
    }

    @Override
    protected SelectedWindowData getNextWindowData() {
        // Builds a new SelectedWindowData on each call, unlike the tabs that return a shared
        // constant.
        return new SelectedWindowData(CloudworksWindowTypes.CLOUD_RECYCLE);
    }

    @Override
    protected void drawBackgroundOverlay() {
        // Centres the 14-pixel icon, which is a 16-pixel item at the 0.875 scale. An inner height
        // of 18 would give (18 - 14) / 2 = 2.
        int xP = getButtonX() + (this.innerWidth - 14) / 2;
        int yP = getButtonY() + (this.innerHeight - 14) / 2;
        this.gui().renderItemWithOverlay(new ItemStack(MekanismBlocks.MachineBlock4, 1, 8), xP, yP, 0.875F, null);
        // Resets the render colour so the item rendering does not tint the elements drawn after
        // it.
        MekanismRenderer.resetColor();
    }
}
