/*
 * Adds a tab to the cloudworks container screen that opens the cloud cache window. createWindow
 * builds that window around the shared container, getNextWindowData returns the constant window
 * data for the tab, and drawBackgroundOverlay paints a machine-block icon on the button. The tab
 * has no tile, so its data type is Void and null is passed as the data source.
 */
package mekanism.cloudworks.client.gui.element.tab;

import java.util.function.Supplier;

import mekanism.client.SpecialColors;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.client.gui.GuiCloudCacheWindow;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.common.MekanismBlocks;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.util.LangUtils;
import mekanism.common.util.MekanismUtils;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public final class GuiCloudCacheTab extends GuiWindowCreatorTab<Void, GuiCloudCacheTab> {

    /**
     * Passed unchanged to every cache window this tab creates, so each of those windows reads the
     * same container.
     */
    private final ContainerCloudworks container;

    public GuiCloudCacheTab(IGuiWrapper gui, int y, ContainerCloudworks container, Supplier<GuiCloudCacheTab> self) {
        // Several other cloud tabs pass the same -26, 26, 18 and true arguments, so only y tells
        // their placement apart.
        super(MekanismUtils.getResource(MekanismUtils.ResourceType.GUI, "null.png"), gui, null, -26, y, 26, 18, true, self);
        this.container = container;
    }

    @Override
    protected Integer getTabColor() {
        return SpecialColors.TAB_CONFIGURATION.argb();
    }

    @Override
    protected ITextComponent getTooltipText() {
        return new TextComponentString(LangUtils.localize("cloudworks.cloud.tab_cache"));
    }

    @Override
    protected GuiWindow createWindow(SelectedWindowData data) {
        // Centres a 227-wide span with integer division: a GUI 256 wide gives (256 - 227) / 2 =
        // 14, while a GUI narrower than 227 gives a negative x. The top is fixed at 8.
        return new GuiCloudCacheWindow(this.gui(), (getGuiWidth() - 227) / 2, 8, container);
    }

    @Override
    protected SelectedWindowData getNextWindowData() {
        return CloudworksWindowTypes.CLOUD_CACHE_DATA;
    }

    @Override
    protected void drawBackgroundOverlay() {
        // Centres a 14-pixel icon in the button: an inner width of 26 would give (26 - 14) / 2 =
        // 6. The 0.875 scale below shrinks a 16-pixel item to those 14 pixels.
        int xP = getButtonX() + (this.innerWidth - 14) / 2;
        int yP = getButtonY() + (this.innerHeight - 14) / 2;
        this.gui().renderItemWithOverlay(new ItemStack(MekanismBlocks.MachineBlock, 1, 10), xP, yP, 0.875F, null);
        // Resets the render colour after drawing the item, so later elements are not drawn with
        // any colour the item rendering left set.
        MekanismRenderer.resetColor();
    }
}
