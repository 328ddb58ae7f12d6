/*
 * Recycle preview window whose mode starts from the server's saved recycleToTransfer flag. It
 * tells the server when the view opens and closes by sending RECYCLE_VIEW with "1" and "0". Each
 * tick it re-reads the container's gui data: it follows server changes to the saved flag until the
 * user cycles the mode, disables both buttons while the recycle list is empty, and refreshes the
 * button labels.
 */
package mekanism.cloudworks.client.gui;

import java.util.ArrayList;
import java.util.List;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.cloudworks.client.gui.element.GuiCloudQIOResourceGrid;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.common.content.qio.QIOResourceEntry;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.util.LangUtils;

import net.minecraft.util.text.TextComponentTranslation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;

/**
 * Previews recycled QIO resources, then routes them to transfer, routes them to sending, or clears them. Clearing needs a second confirm click unless shift
 * is held.
 */
@SideOnly(Side.CLIENT)
public class GuiCloudRecycleWindow extends GuiWindow {

    private static final int W = 244;
    private static final int H = 139;

    private enum RecycleMode {
        TO_TRANSFER("gui.cloudworks.recycle_to_transfer"),
        TO_SENDING("gui.cloudworks.recycle_to_sending"),
        CLEAR("gui.cloudworks.recycle_clear");

        private final String key;

        RecycleMode(String key) {
            this.key = key;
        }

        String key() {
            return key;
        }
    }

    private final ContainerCloudworks container;
    private final GuiCloudQIOResourceGrid entries;
    private final MekanismButton modeButton;
    private final MekanismButton confirmButton;
    private RecycleMode mode = RecycleMode.TO_TRANSFER;
    private boolean armed;
    private boolean modeChanged;
    private boolean savedToTransfer;

    public GuiCloudRecycleWindow(IGuiWrapper gui, int x, int y, ContainerCloudworks container) {
        super(gui, x, y, W, H, new SelectedWindowData(CloudworksWindowTypes.CLOUD_RECYCLE));
        this.container = container;
        savedToTransfer = container.guiData().overview.recycleToTransfer;
        // Only the two routing modes can be restored from the saved flag; CLEAR is reached only by
        // cycling.
        mode = savedToTransfer ? RecycleMode.TO_TRANSFER : RecycleMode.TO_SENDING;
        interactionStrategy = InteractionStrategy.ALL;
        entries = addChild(new GuiCloudQIOResourceGrid(gui, relativeX + 8, relativeY + 20, 12, 5, this::resourceEntries));
        modeButton = addChild(new MekanismButton(gui, relativeX + 8, relativeY + 115, 113, 18, new TextComponentTranslation(mode.key()), this::cycleMode, null));
        confirmButton = addChild(new MekanismButton(gui, relativeX + 125, relativeY + 115, 113, 18, new TextComponentTranslation("gui.cloudworks.recycle_confirm"), this::confirm, null));
        container.sendAction(CloudworksNetwork.Operation.RECYCLE_VIEW, null, "1");
    }

    private String tr(String key) {
        return LangUtils.localize("gui.cloudworks." + key);
    }

    private void cycleMode() {
        modeChanged = true;
        RecycleMode[] values = RecycleMode.values();
        // The order is TO_TRANSFER, then TO_SENDING, then CLEAR, then back to TO_TRANSFER. Cycling
        // disarms the window, so a pending clear confirm never carries over into a new mode.
        mode = values[(mode.ordinal() + 1) % values.length];
        armed = false;
    }

    private void confirm() {
        // In CLEAR mode the first click only arms and returns; a second click, or one click with
        // either shift key held, sends RECYCLE_CLEAR.
        if (mode == RecycleMode.CLEAR && !armed && !shiftHeld()) {
            armed = true;
            return;
        }
        // Every send disarms, so each clear needs its own confirmation.
        armed = false;
        switch (mode) {
            case TO_TRANSFER -> container.sendAction(CloudworksNetwork.Operation.RECYCLE_ROUTE, null, "transfer");
            case TO_SENDING -> container.sendAction(CloudworksNetwork.Operation.RECYCLE_ROUTE, null, "sending");
            case CLEAR -> container.sendAction(CloudworksNetwork.Operation.RECYCLE_CLEAR, null, "");
            default -> {
            }
        }
    }

    private static boolean shiftHeld() {
        return Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
    }

    @Override
    public void tick() {
        super.tick();
        boolean saved = container.guiData().overview.recycleToTransfer;
        // The server's flag replaces the mode only when it changes and the user has not cycled.
        // savedToTransfer is updated on every tick, so a steady value never resets a chosen mode.
        if (!modeChanged && saved != savedToTransfer) {
            mode = saved ? RecycleMode.TO_TRANSFER : RecycleMode.TO_SENDING;
        }
        savedToTransfer = saved;
        boolean empty = container.guiData().recycle.isEmpty();
        modeButton.active = !empty;
        confirmButton.active = !empty;
        modeButton.setMessage(new TextComponentTranslation(mode.key()));
        // The confirm label switches to its confirm-again text while a clear is armed.
        confirmButton.setMessage(new TextComponentTranslation(armed ? "gui.cloudworks.recycle_confirm_again" : "gui.cloudworks.recycle_confirm"));
    }

    /**
     * The grid entries are rebuilt from the container's recycle list each time the grid asks for
     * them.
     */
    private List<GuiCloudQIOResourceGrid.Entry> resourceEntries() {
        List<GuiCloudQIOResourceGrid.Entry> values = new ArrayList<>();
        for (QIOResourceEntry resource : container.guiData().recycle) {
            values.add(new GuiCloudQIOResourceGrid.Entry(resource));
        }
        return values;
    }

    @Override
    public void close() {
        // Sends RECYCLE_VIEW "0" before closing, undoing the "1" sent by the constructor.
        container.sendAction(CloudworksNetwork.Operation.RECYCLE_VIEW, null, "0");
        super.close();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        drawTitleText(new net.minecraft.util.text.TextComponentTranslation("gui.cloudworks.cloud_recycle"), 5);
    }
}
