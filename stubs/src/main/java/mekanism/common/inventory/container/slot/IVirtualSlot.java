// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.container.slot.IVirtualSlot (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.container.slot;

import net.minecraft.item.ItemStack;

/** A slot drawn by a window element rather than at a fixed place in the screen. */
public interface IVirtualSlot extends IInsertableSlot {
    int getActualX();

    int getActualY();

    void updatePosition(int x, int y);

    ItemStack getStackToRender();
}
