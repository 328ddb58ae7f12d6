// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.container.slot.HotBarSlot (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.container.slot;

import net.minecraft.inventory.IInventory;

/** A slot of the player's hotbar. */
public class HotBarSlot extends InsertableSlot {
    public HotBarSlot(IInventory inventory, int index, int x, int y) {
        super(inventory, index, x, y);
    }
}
