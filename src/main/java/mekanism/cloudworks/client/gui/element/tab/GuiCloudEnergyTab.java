/*
 * Adds a tab that opens the cloud energy window for the shared cloudworks container. The tab has
 * no tile, so its data type is Void. Its icon is an energy cube, raised to the ultimate tier when
 * the cube's item supports tiers. The window position and the icon are both worked out again each
 * time they are needed.
 */
package mekanism.cloudworks.client.gui.element.tab;

import java.util.function.Supplier;

import mekanism.client.SpecialColors;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.client.gui.GuiCloudEnergyWindow;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.common.MekanismBlocks;
import mekanism.common.base.ITierItem;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.tier.BaseTier;
import mekanism.common.util.LangUtils;
import mekanism.common.util.MekanismUtils;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public final class GuiCloudEnergyTab extends GuiWindowCreatorTab<Void, GuiCloudEnergyTab> {

    /**
     * Passed unchanged to each energy window created by this tab.
     */
    private final ContainerCloudworks container;

    public GuiCloudEnergyTab(IGuiWrapper gui, int y, ContainerCloudworks container, Supplier<GuiCloudEnergyTab> self) {
        super(MekanismUtils.getResource(MekanismUtils.ResourceType.GUI, "null.png"), gui, null, -26, y, 26, 18, true, self);
        this.container = container;
    }

    @Override
    protected Integer getTabColor() {
        return SpecialColors.TAB_CONFIGURATION.argb();
    }

    @Override
    protected ITextComponent getTooltipText() {
        return new TextComponentString(LangUtils.localize("cloudworks.cloud.tab_energy"));
    }

    @Override
    protected GuiWindow createWindow(SelectedWindowData data) {
        // The 300-wide span is wider than many GUIs: a GUI 256 wide gives (256 - 300) / 2 = -22,
        // so the window begins left of the GUI's edge.
        return new GuiCloudEnergyWindow(this.gui(), (getGuiWidth() - 300) / 2, 8, container);
    }

    @Override
    protected SelectedWindowData getNextWindowData() {
        // Returns a shared constant rather than building a new SelectedWindowData on each call.
        return CloudworksWindowTypes.CLOUD_ENERGY_DATA;
    }

    @Override
    protected void drawBackgroundOverlay() {
        int xP = getButtonX() + (this.innerWidth - 14) / 2;
        int yP = getButtonY() + (this.innerHeight - 14) / 2;

        // A new stack is built on every draw, so setting the tier below never changes a stack held
        // elsewhere.
        ItemStack stack = new ItemStack(MekanismBlocks.EnergyCube);
        Item item = stack.func_77973_b();
        // The tier is set only when the item implements ITierItem; otherwise the icon is drawn at
        // whatever tier the new stack has.
        if (item instanceof ITierItem) {
            ITierItem tierItem = (ITierItem) item;
            tierItem.setBaseTier(stack, BaseTier.ULTIMATE);
        }
        this.gui().renderItemWithOverlay(stack, xP, yP, 0.875F, null);
        // Resets the render colour so the item rendering does not tint the elements drawn after
        // it.
        MekanismRenderer.resetColor();
    }
}
