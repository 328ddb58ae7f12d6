// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.container.slot.VirtualInventoryContainerSlot (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.container.slot;

import java.util.function.Consumer;

import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.slot.BasicInventorySlot;

import net.minecraft.item.ItemStack;

/** A tile slot shown inside one window of a screen; it takes clicks only while that window is selected. */
public class VirtualInventoryContainerSlot extends InventoryContainerSlot implements IVirtualSlot {
    private final SelectedWindowData windowData;
    private int actualX = -8000;
    private int actualY = -8000;

    public VirtualInventoryContainerSlot(BasicInventorySlot slot, SelectedWindowData windowData, SlotOverlay overlay, Consumer<ItemStack> uncheckedSetter) {
        super(slot, -8000, -8000, overlay, uncheckedSetter);
        this.windowData = windowData;
    }

    public SelectedWindowData getWindowData() {
        return windowData;
    }

    @Override
    public int getActualX() {
        return actualX;
    }

    @Override
    public int getActualY() {
        return actualY;
    }

    @Override
    public void updatePosition(int x, int y) {
        actualX = x;
        actualY = y;
    }

    @Override
    public ItemStack getStackToRender() {
        return func_75211_c();
    }

    @Override
    public boolean exists(SelectedWindowData windowData) {
        return this.windowData == null || this.windowData.equals(windowData);
    }
}
