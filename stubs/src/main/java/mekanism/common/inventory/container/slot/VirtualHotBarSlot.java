// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.container.slot.VirtualHotBarSlot (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.container.slot;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

/** A player inventory slot drawn by a window element. */
public class VirtualHotBarSlot extends HotBarSlot implements IVirtualSlot {
    private int actualX;
    private int actualY;

    public VirtualHotBarSlot(IInventory inventory, int index, int x, int y) {
        super(inventory, index, x, y);
        this.actualX = x;
        this.actualY = y;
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
}
