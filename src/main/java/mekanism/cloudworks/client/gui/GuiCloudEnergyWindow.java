/*
 * A client window that shows three energy gauges (receiving, cloud store and sending) next to two
 * flow toggles and an energy upload slot. Each gauge reads the container's synced overview every
 * time it is queried. A toggle button sends the opposite of the currently synced flag, and the
 * on/off indicators follow the synced flags on build and on every tick, so they change only once
 * the server's state comes back. The upload button's active state is rebuilt each tick from the
 * uploads setting and terminal slot 2.
 */
package mekanism.cloudworks.client.gui;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiTextureOnlyElement;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.gauge.GuiEnergyGauge;
import mekanism.client.gui.element.slot.GuiVirtualSlot;
import mekanism.client.gui.element.slot.SlotType;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.cloudworks.common.content.CloudworksTerminalSlots;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.container.slot.VirtualInventoryContainerSlot;
import mekanism.common.util.LangUtils;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public class GuiCloudEnergyWindow extends GuiWindow {

    private final ContainerCloudworks container;
    private final MekanismButton uploadButton;
    private final GuiTextureOnlyElement receivingOn;
    private final GuiTextureOnlyElement receivingOff;
    private final GuiTextureOnlyElement sendingOn;
    private final GuiTextureOnlyElement sendingOff;

    public GuiCloudEnergyWindow(IGuiWrapper gui, int x, int y, ContainerCloudworks container) {
        super(gui, x, y, 76, 171, new SelectedWindowData(CloudworksWindowTypes.CLOUD_ENERGY));
        this.container = container;
        interactionStrategy = InteractionStrategy.ALL;

        // Gauges read straight from the synced overview; an unlimited cloud shows as full.
        addGauge(gui, 8, 30, GuiEnergyGauge.GaugeColor.RED, () -> container.guiData().overview.receivingEnergy,
              () -> container.guiData().overview.receivingCapacity, () -> false);
        // When unlimited, the capacity is Double.MAX_VALUE and the handler also reports the energy
        // as MAX_VALUE, so the gauge shows full.
        addGauge(gui, 29, 30, GuiEnergyGauge.GaugeColor.NORMAL, () -> container.guiData().overview.energy,
              () -> container.guiData().overview.unlimited ? Double.MAX_VALUE : container.guiData().overview.maxEnergy,
              () -> container.guiData().overview.unlimited);
        addGauge(gui, 50, 30, GuiEnergyGauge.GaugeColor.BLUE, () -> container.guiData().overview.sendingEnergy,
              () -> container.guiData().overview.sendingCapacity, () -> false);

        // Flow indicators: Receiving->Cloud on top, Cloud->Sending on bottom. Each flow has a toggle
        // button to its right.
        receivingOn = addChild(new GuiTextureOnlyElement(texture("wind_on.png"), gui, relativeX + 9, relativeY + 96, 16, 16));
        receivingOff = addChild(new GuiTextureOnlyElement(texture("wind_off.png"), gui, relativeX + 9, relativeY + 96, 16, 16));
        sendingOn = addChild(new GuiTextureOnlyElement(texture("wind_on.png"), gui, relativeX + 9, relativeY + 117, 16, 16));
        sendingOff = addChild(new GuiTextureOnlyElement(texture("wind_off.png"), gui, relativeX + 9, relativeY + 117, 16, 16));
        // This runs here so the indicators match the synced state before the first tick.
        updateFlowTextures();

        addChild(new MekanismButton(gui, relativeX + 29, relativeY + 95, 39, 18,
              new TextComponentString(tr("flow_r2c")), this::toggleReceivingGate, null));
        addChild(new MekanismButton(gui, relativeX + 29, relativeY + 116, 39, 18,
              new TextComponentString(tr("flow_c2s")), this::toggleSendingGate, null));

        // The energy slot (terminal slot 2) and its Upload button sit below the toggles.
        VirtualInventoryContainerSlot slot = container.getTerminalSlot(2);
        if (slot != null) {
            addChild(new GuiVirtualSlot(this, SlotType.NORMAL, gui, relativeX + 8, relativeY + 137, slot));
        }
        uploadButton = addChild(new MekanismButton(gui, relativeX + 29, relativeY + 137, 39, 18,
              new TextComponentString(tr("energy_upload")), this::uploadEnergy, null));
        // At build time only the uploads setting is checked; from then on tick() also requires a
        // non-empty slot 2 stack.
        uploadButton.active = CloudworksTerminalSlots.uploadsEnabled();
    }

    /**
     * The handler calls the suppliers on every read, so the gauge always follows the latest sync.
     * getMaxEnergy never goes below 1; a capacity of 0 with 0 energy reads as 0 of 1, an empty
     * gauge.
     */
    private void addGauge(IGuiWrapper gui, int x, int y, GuiEnergyGauge.GaugeColor color, DoubleSupplier energy, DoubleSupplier capacity,
          BooleanSupplier unlimited) {
        addChild(new GuiEnergyGauge(new GuiEnergyGauge.IEnergyInfoHandler() {
            @Override
            public double getEnergy() {
                return unlimited.getAsBoolean() ? Double.MAX_VALUE : energy.getAsDouble();
            }

            @Override
            public double getMaxEnergy() {
                return Math.max(1, capacity.getAsDouble());
            }
        }, GuiEnergyGauge.Type.STANDARD.asGaugeType(), gui, relativeX + x, relativeY + y).withColor(color));
    }

    /**
     * For example, "wind_on.png" resolves to mekanismgenerators:gui/wind_on.png.
     */
    private ResourceLocation texture(String name) {
        return new ResourceLocation("mekanismgenerators", "gui/" + name);
    }

    private String tr(String key) {
        return LangUtils.localize("gui.cloudworks." + key);
    }

    /**
     * This sends "r2c=0" while the synced flag is on and "r2c=1" while it is off. Because it is
     * based on synced state, two clicks before the sync arrives send the same value.
     */
    private void toggleReceivingGate() {
        container.sendAction(CloudworksNetwork.Operation.ENERGY_FLOW, null,
              "r2c=" + (container.guiData().overview.receivingToCloud ? 0 : 1));
    }

    /**
     * This mirrors the receiving toggle with the "c2s=" key and the cloudToSending flag.
     */
    private void toggleSendingGate() {
        container.sendAction(CloudworksNetwork.Operation.ENERGY_FLOW, null,
              "c2s=" + (container.guiData().overview.cloudToSending ? 0 : 1));
    }

    /**
     * The confirm operation carries an empty argument; which stack is uploaded is not part of the
     * payload.
     */
    private void uploadEnergy() {
        container.sendAction(CloudworksNetwork.Operation.ENERGY_UPLOAD_CONFIRM, null, "");
    }

    @Override
    public void tick() {
        super.tick();
        updateFlowTextures();
        // Enable Upload only while uploads are enabled and the energy slot holds something.
        VirtualInventoryContainerSlot slot = container.getTerminalSlot(2);
        uploadButton.active = CloudworksTerminalSlots.uploadsEnabled() && slot != null &&
              !slot.getStackToRender().func_190926_b();
    }

    private void updateFlowTextures() {
        boolean receiving = container.guiData().overview.receivingToCloud;
        receivingOn.visible = receiving;
        receivingOff.visible = !receiving;
        boolean sending = container.guiData().overview.cloudToSending;
        sendingOn.visible = sending;
        sendingOff.visible = !sending;
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawTitleText(new TextComponentString(tr("cloud_energy")), 18);
    }
}
