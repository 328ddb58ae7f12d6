// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.container.slot.InsertableSlot (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.container.slot;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.Slot;

public class InsertableSlot extends Slot implements IInsertableSlot {
    public InsertableSlot(IInventory inventory, int index, int x, int y) {
        super(inventory, index, x, y);
    }
}
