// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.ISlotClickHandler (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory;

import java.util.UUID;

import mekanism.common.lib.inventory.HashedItem;

import net.minecraft.item.ItemStack;

/** Something a scrollable slot grid reports its clicks to. */
public interface ISlotClickHandler {
    void onClick(IScrollableSlot slot, int button, boolean hasShift, ItemStack heldItem);

    /** One entry of a scrollable slot grid: an item type and how many. */
    interface IScrollableSlot {
        HashedItem item();

        UUID itemUUID();

        long count();

        default ItemStack getInternalStack() {
            return item() == null ? ItemStack.field_190927_a : item().getStack();
        }

        default String getDisplayName() {
            return getInternalStack().func_82833_r();
        }
    }
}
