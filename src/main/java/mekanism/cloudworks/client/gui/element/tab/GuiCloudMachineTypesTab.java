/*
 * Adds a tab that opens a machine-types window next to the cloud cache window. The caller supplies
 * the cache window through a supplier and gets notified on open and close through two callbacks.
 * createWindow places the new window beside the cache window when one exists and centres it
 * otherwise. It also hands the close callback to the window and fires the open callback once the
 * window has been built.
 */
package mekanism.cloudworks.client.gui.element.tab;

import java.util.function.Consumer;
import java.util.function.Supplier;

import mekanism.client.SpecialColors;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.client.gui.GuiCloudCacheWindow;
import mekanism.cloudworks.client.gui.GuiCloudMachineTypesWindow;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.common.MekanismBlocks;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.util.LangUtils;
import mekanism.common.util.MekanismUtils;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public final class GuiCloudMachineTypesTab extends GuiWindowCreatorTab<Void, GuiCloudMachineTypesTab> {

    /**
     * May return null; createWindow treats null as having no cache window to line up with.
     */
    private final Supplier<GuiCloudCacheWindow> cacheWindow;
    private final Consumer<GuiCloudMachineTypesWindow> onOpen;
    private final Consumer<GuiCloudMachineTypesWindow> onClose;

    public GuiCloudMachineTypesTab(IGuiWrapper gui, int x, int y, Supplier<GuiCloudMachineTypesTab> self, Supplier<GuiCloudCacheWindow> cacheWindow,
          Consumer<GuiCloudMachineTypesWindow> onOpen, Consumer<GuiCloudMachineTypesWindow> onClose) {
        super(MekanismUtils.getResource(MekanismUtils.ResourceType.GUI, "null.png"), gui, null, x, y, 26, 18, true, self);
        this.cacheWindow = cacheWindow;
        // Null callbacks are replaced with no-op lambdas, so createWindow and the window can call
        // them without checking for null.
        this.onOpen = onOpen != null ? onOpen : w -> {
        };
        this.onClose = onClose != null ? onClose : w -> {
        };
    }

    @Override
    protected Integer getTabColor() {
        return SpecialColors.TAB_CONFIGURATION.argb();
    }

    @Override
    protected ITextComponent getTooltipText() {
        return new TextComponentString(LangUtils.localize("cloudworks.cloud.tab_machine_types"));
    }

    @Override
    protected GuiWindow createWindow(SelectedWindowData data) {
        GuiCloudCacheWindow parent = this.cacheWindow.get();
        // With a cache window, the new window sits 8 to its left: a cache window at x 14 gives 14
        // - 180 - 8 = -174. Without one, a 180-wide span is centred, e.g. (256 - 180) / 2 = 38.
        int x = parent == null ? (getGuiWidth() - 180) / 2 : parent.getRelativeX() - 180 - 8;
        // Shares the cache window's top edge when there is one, and otherwise uses the fixed 8.
        int y = parent == null ? 8 : parent.getRelativeY();
        GuiCloudMachineTypesWindow window = new GuiCloudMachineTypesWindow(this.gui(), x, y, this.onClose);
        // Runs after the window is built and before it is returned, so the callback sees the fully
        // constructed window.
        this.onOpen.accept(window);
        return window;
    }

    @Override
    protected SelectedWindowData getNextWindowData() {
        // Builds a new SelectedWindowData on each call.
        return new SelectedWindowData(CloudworksWindowTypes.CLOUD_MACHINE_TYPES);
    }

    @Override
    protected void drawBackgroundOverlay() {
        this.gui().renderItemWithOverlay(new ItemStack(MekanismBlocks.MachineBlock, 1, 10),
              getButtonX() + (this.innerWidth - 14) / 2, getButtonY() + (this.innerHeight - 14) / 2,
              0.875F, null);
        // Resets the render colour so the item rendering does not tint later drawing.
        MekanismRenderer.resetColor();
    }
}
