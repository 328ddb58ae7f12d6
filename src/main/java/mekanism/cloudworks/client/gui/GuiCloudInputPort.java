/*
 * Client screen for a cloud input port tile that builds energy, progress and QIO tabs plus two
 * compact resource-slot widgets, one summarising the tile's item slots and one its hybrid tanks.
 * Each widget pulls its list through a method reference whenever it asks, merging equal resources
 * into one entry. Clicking a widget opens a floating window for items or tanks, or focuses it if
 * it is already open. The same windows are reopened during initialisation when their window type
 * was saved as pinned.
 */
package mekanism.cloudworks.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.api.gas.GasStack;
import mekanism.api.processing.MachineResourceStack;
import mekanism.client.gui.GuiConfigurableTile;
import mekanism.client.gui.GuiUtils;
import mekanism.client.gui.element.gauge.GaugeType;
import mekanism.client.gui.element.gauge.GuiEnergyGauge;
import mekanism.client.gui.element.progress.GuiProgress;
import mekanism.client.gui.element.progress.ProgressType;
import mekanism.client.gui.element.slot.GuiDynamicResourceSlot;
import mekanism.client.gui.element.tab.GuiEnergyTab;
import mekanism.client.gui.warning.WarningTracker;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.client.gui.element.tab.GuiCloudPortQIOFilterTab;
import mekanism.cloudworks.client.gui.element.tab.GuiCloudPortQIOFrequencyTab;
import mekanism.cloudworks.common.content.CloudworksHybridTank;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.container.ContainerCloudInputPort;
import mekanism.cloudworks.common.tile.TileEntityCloudInput;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public class GuiCloudInputPort extends GuiConfigurableTile<TileEntityCloudInput, ContainerCloudInputPort> {

    /**
     * Drawn once per background pass at its full 105 by 43 size, so the last two blit arguments
     * match the texture dimensions.
     */
    private static final ResourceLocation CLOUD_MOTIF =
            new ResourceLocation("cloudworks", "textures/gui/cloud_motif.png");

    /**
     * Kept so a second click focuses the existing window instead of stacking duplicates; the
     * window's close listener resets it to null.
     */
    private GuiPortItemsWindow itemsWindow;
    private GuiPortTanksWindow tanksWindow;
    private GuiCloudPortQIOFrequencyTab qioFrequencyTab;
    private GuiCloudPortQIOFilterTab qioFilterTab;

    public GuiCloudInputPort(EntityPlayer player, TileEntityCloudInput tile) {
        super(tile, new ContainerCloudInputPort(player.field_71071_by, tile));
        this.dynamicSlots = true;
        this.titleLabelY = 4;
    }

    /**
     * Linear scan that keeps first-seen order: a matching entry is replaced by a copy whose amount
     * is the sum, otherwise the resource is appended. For example, slots holding 32 and 16 of the
     * same item become one entry of 48.
     */
    private static void mergeResource(List<MachineResourceStack> resources, MachineResourceStack resource) {
        for (int index = 0; index < resources.size(); index++) {
            MachineResourceStack existing = resources.get(index);
            if (existing.sameResource(resource)) {
                resources.set(index, existing.withAmount(existing.amount() + resource.amount()));
                return;
            }
        }
        resources.add(resource);
    }

    @Override
    protected void addGuiElements() {
        super.addGuiElements();
        // The supplier lambda reads the field each time it is called, so it only yields the tab
        // once this assignment has completed.
        this.qioFrequencyTab = this.addButton(new GuiCloudPortQIOFrequencyTab(
                this, this.tileEntity, () -> this.qioFrequencyTab));
        this.qioFilterTab = this.addButton(new GuiCloudPortQIOFilterTab(
                this, this.tileEntity, getContainer(), () -> this.qioFilterTab));
        this.addButton(new GuiEnergyGauge(this.tileEntity.getMainEnergyContainer(), GaugeType.STANDARD, this, 154, 14));
        this.addButton(new GuiEnergyTab(this, this.tileEntity.getMainEnergyContainer(), () -> true));
        // The progress bar shows the no-space-in-output warning whenever the tile reports its
        // upload as paused.
        this.addButton(new GuiProgress(this.tileEntity::getCycleProgress, ProgressType.UP, this, 93, 17)
                .warning(WarningTracker.WarningType.NO_SPACE_IN_OUTPUT, this.tileEntity::isUploadPaused));

        // Items widget sits at y 26 and the tanks widget at y 48, both at x 110 and 40 wide.
        this.addButton(GuiDynamicResourceSlot.withFrameWidth(this, 110, 26, 40, 1, this::getDisplayedItems)
                .autoFitSpacing(2)
                .borderColor(GuiDynamicResourceSlot.BorderColor.INPUT)
                .click((element, mouseX, mouseY) -> this.openItemsWindow()));
        this.addButton(GuiDynamicResourceSlot.withFrameWidth(this, 110, 48, 40, 1, this::getDisplayedTanks)
                .autoFitSpacing(2)
                .borderColor(GuiDynamicResourceSlot.BorderColor.INPUT_2)
                .click((element, mouseX, mouseY) -> this.openTanksWindow()));
    }

    @Override
    protected void func_146976_a(float partialTick, int mouseX, int mouseY) {
        super.func_146976_a(partialTick, mouseX, mouseY);
        MekanismRenderer.bindTexture(CLOUD_MOTIF);
        // Offset 8 right and 20 down from the GUI's left and top edges, drawn after the base
        // background so it lies on top.
        GuiUtils.blit(this.field_147003_i + 8, this.field_147009_r + 20, 0.0F, 0.0F, 105, 43, 105, 43);
        MekanismRenderer.resetColor();
    }

    private List<MachineResourceStack> getDisplayedItems() {
        List<MachineResourceStack> resources = new ArrayList<>();
        // Slots are fetched with a null side argument, and empty stacks are skipped, so only
        // occupied slots contribute.
        for (int slot = 0; slot < this.tileEntity.getInventorySlots(null).size(); slot++) {
            ItemStack stored = this.tileEntity.getInventorySlots(null).get(slot).getStack();
            if (!stored.func_190926_b()) {
                MachineResourceStack resource = MachineResourceStack.item("port_item", stored, stored.func_190916_E());
                mergeResource(resources, resource);
            }
        }
        // With nothing stored, a shared empty list is returned in place of the freshly built one.
        return resources.isEmpty() ? Collections.emptyList() : resources;
    }

    private List<MachineResourceStack> getDisplayedTanks() {
        List<MachineResourceStack> resources = new ArrayList<>();
        for (CloudworksHybridTank tank : this.tileEntity.portTanks()) {
            FluidStack fluid = tank.getFluid();
            GasStack gas = tank.getGas();
            // Fluid is checked first, so a tank reporting both a fluid and a gas contributes only
            // its fluid; a tank holding neither adds nothing.
            if (fluid != null) {
                mergeResource(resources, MachineResourceStack.fluid("port_tank", fluid, fluid.amount));
            } else if (gas != null) {
                mergeResource(resources, MachineResourceStack.gas("port_tank", gas, gas.amount));
            }
        }
        return resources.isEmpty() ? Collections.emptyList() : resources;
    }

    private boolean openItemsWindow() {
        // The field alone is not enough: the window must still be in the screen's window list to
        // count as open.
        if (this.itemsWindow != null && getWindows().contains(this.itemsWindow)) {
            focusWindow(this.itemsWindow);
            return true;
        }
        this.itemsWindow = new GuiPortItemsWindow(this, 8, 8, getContainer());
        // Clearing the field on close makes the next click construct a fresh window.
        this.itemsWindow.setTabListeners(window -> this.itemsWindow = null, null);
        addWindow(this.itemsWindow);
        return true;
    }

    private boolean openTanksWindow() {
        if (this.tanksWindow != null && getWindows().contains(this.tanksWindow)) {
            focusWindow(this.tanksWindow);
            return true;
        }
        this.tanksWindow = new GuiPortTanksWindow(this, 8, 8, this.tileEntity);
        this.tanksWindow.setTabListeners(window -> this.tanksWindow = null, null);
        addWindow(this.tanksWindow);
        return true;
    }

    @Override
    protected void initPinnedWindows() {
        super.initPinnedWindows();
        // Pinned state is looked up per window type, so each window is restored independently.
        if (new SelectedWindowData(CloudworksWindowTypes.PORT_ITEMS).wasPinned()) {
            openItemsWindow();
        }
        if (new SelectedWindowData(CloudworksWindowTypes.PORT_TANKS).wasPinned()) {
            openTanksWindow();
        }
    }

    @Override
    protected void drawForegroundText(int mouseX, int mouseY) {
        // Title uses the tile's display name and is drawn before the inventory label and the
        // superclass foreground.
        drawTitleText(new TextComponentString(this.tileEntity.func_70005_c_()), 4.0F);
        renderInventoryText();
        super.drawForegroundText(mouseX, mouseY);
    }
}
