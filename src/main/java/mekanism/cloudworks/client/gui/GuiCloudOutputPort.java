/*
 * Client screen for a cloud output port tile: it builds the tile's widgets, draws a motif image
 * behind them, and sums up the tile's stored items and tank contents into two clickable resource
 * strips. Both strips call back into getDisplayedItems and getDisplayedTanks, which rebuild their
 * lists from live tile state and merge equal resources into one entry. Clicking a strip opens a
 * detail window, or focuses it if it is still open. Each window's field is cleared by its close
 * listener, so the next click builds a new one. Windows that were pinned are reopened on init
 * through the same open methods.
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
import mekanism.cloudworks.client.gui.element.tab.GuiCloudPortQIOFrequencyTab;
import mekanism.cloudworks.common.content.CloudworksHybridTank;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.container.ContainerCloudOutputPort;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public class GuiCloudOutputPort extends GuiConfigurableTile<TileEntityCloudworksPort, ContainerCloudOutputPort> {

    private static final ResourceLocation CLOUD_MOTIF = new ResourceLocation("cloudworks", "textures/gui/cloud_motif.png");
    private GuiPortOutItemsWindow itemsWindow;
    private GuiPortOutTanksWindow tanksWindow;
    private GuiCloudPortQIOFrequencyTab qioFrequencyTab;

    public GuiCloudOutputPort(EntityPlayer player, TileEntityCloudworksPort tile) {
        super(tile, new ContainerCloudOutputPort(player.field_71071_by, tile));
        dynamicSlots = true;
        titleLabelY = 4;
    }

    /**
     * Adds the incoming amount onto the first entry for the same resource, replacing that entry
     * through withAmount, and appends the resource only when none matches. A list built only
     * through this method therefore holds one entry per resource. For example, slots holding 16
     * and 32 of one item give a single entry of 48.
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
        // The supplier reads the qioFrequencyTab field lazily, so it sees the tab that this same
        // statement stores once addButton returns.
        qioFrequencyTab = addButton(new GuiCloudPortQIOFrequencyTab(this, tileEntity, () -> qioFrequencyTab));
        addButton(new GuiEnergyGauge(tileEntity.getMainEnergyContainer(), GaugeType.STANDARD, this, 154, 14));
        addButton(new GuiEnergyTab(this, tileEntity.getMainEnergyContainer(), () -> true));
        // The progress arrow shows the no-space-in-output warning whenever the tile reports its
        // download as paused.
        addButton(new GuiProgress(tileEntity::getCycleProgress, ProgressType.DOWN, this, 93, 17).warning(
              WarningTracker.WarningType.NO_SPACE_IN_OUTPUT, tileEntity::isDownloadPaused));
        // The whole item strip acts as one button: a click anywhere on it opens or refocuses the
        // items window, and the tank strip below does the same for tanks.
        addButton(GuiDynamicResourceSlot.withFrameWidth(this, 110, 26, 40, 1, this::getDisplayedItems)
              .autoFitSpacing(2)
              .borderColor(GuiDynamicResourceSlot.BorderColor.OUTPUT)
              .click((element, mouseX, mouseY) -> openItemsWindow()));
        addButton(GuiDynamicResourceSlot.withFrameWidth(this, 110, 48, 40, 1, this::getDisplayedTanks)
              .autoFitSpacing(2)
              .borderColor(GuiDynamicResourceSlot.BorderColor.OUTPUT_2)
              .click((element, mouseX, mouseY) -> openTanksWindow()));
    }

    @Override
    protected void func_146976_a(float partialTick, int mouseX, int mouseY) {
        super.func_146976_a(partialTick, mouseX, mouseY);
        MekanismRenderer.bindTexture(CLOUD_MOTIF);
        // The source region and the texture size are both 105x43, so the whole motif is drawn
        // once, 8 pixels right of and 20 pixels below the GUI's top-left corner.
        GuiUtils.blit(field_147003_i + 8, field_147009_r + 20, 0, 0, 105, 43, 105, 43);
        MekanismRenderer.resetColor();
    }

    private List<MachineResourceStack> getDisplayedItems() {
        List<MachineResourceStack> resources = new ArrayList<>();
        // The slot list is fetched again on every pass with a null side, and empty stacks are
        // skipped before merging.
        for (int slot = 0; slot < tileEntity.getInventorySlots(null).size(); slot++) {
            ItemStack stored = tileEntity.getInventorySlots(null).get(slot).getStack();
            if (stored.func_190926_b()) {
                continue;
            }
            MachineResourceStack resource = MachineResourceStack.item("port_item", stored, stored.func_190916_E());
            mergeResource(resources, resource);
        }
        // When nothing is stored, the method returns the shared immutable empty list, so callers
        // must not add to the result.
        return resources.isEmpty() ? Collections.emptyList() : resources;
    }

    private List<MachineResourceStack> getDisplayedTanks() {
        List<MachineResourceStack> resources = new ArrayList<>();
        // Fluid is checked before gas, so a tank reporting both is listed only by its fluid, and a
        // tank with neither is left out.
        for (CloudworksHybridTank tank : tileEntity.portTanks()) {
            FluidStack fluid = tank.getFluid();
            GasStack gas = tank.getGas();
            if (fluid != null) {
                mergeResource(resources, MachineResourceStack.fluid("port_tank", fluid, fluid.amount));
            } else if (gas != null) {
                mergeResource(resources, MachineResourceStack.gas("port_tank", gas, gas.amount));
            }
        }
        return resources.isEmpty() ? Collections.emptyList() : resources;
    }

    private boolean openItemsWindow() {
        // The contains check also catches a window that was removed without its listener running,
        // so a stale reference is never focused.
        if (itemsWindow != null && getWindows().contains(itemsWindow)) {
            focusWindow(itemsWindow);
            return true;
        }
        itemsWindow = new GuiPortOutItemsWindow(this, 8, 8, (ContainerCloudOutputPort) getContainer());
        // The close listener nulls the field, which makes the next open call build a new window.
        itemsWindow.setTabListeners(window -> itemsWindow = null, null);
        addWindow(itemsWindow);
        return true;
    }

    private boolean openTanksWindow() {
        if (tanksWindow != null && getWindows().contains(tanksWindow)) {
            focusWindow(tanksWindow);
            return true;
        }
        tanksWindow = new GuiPortOutTanksWindow(this, 8, 8, tileEntity);
        tanksWindow.setTabListeners(window -> tanksWindow = null, null);
        addWindow(tanksWindow);
        return true;
    }

    @Override
    protected void initPinnedWindows() {
        super.initPinnedWindows();
        // Pinned state is looked up per window type, so each of the two detail windows is restored
        // on its own.
        if (new SelectedWindowData(CloudworksWindowTypes.PORT_OUT_ITEMS).wasPinned()) {
            openItemsWindow();
        }
        if (new SelectedWindowData(CloudworksWindowTypes.PORT_OUT_TANKS).wasPinned()) {
            openTanksWindow();
        }
    }

    @Override
    protected void drawForegroundText(int mouseX, int mouseY) {
        // The tile's name string is drawn as the title at y 4, matching titleLabelY set in the
        // constructor.
        drawTitleText(new TextComponentString(tileEntity.func_70005_c_()), 4);
        renderInventoryText();
        super.drawForegroundText(mouseX, mouseY);
    }
}
