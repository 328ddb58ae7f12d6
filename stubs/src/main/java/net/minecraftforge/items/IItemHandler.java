// Stand-in for Forge 1.12.2's net.minecraftforge.items.IItemHandler (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.items;

import javax.annotation.Nonnull;

import net.minecraft.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    @Nonnull
    ItemStack getStackInSlot(int slot);

    /** Returns what could not be inserted (EMPTY when all went in). */
    @Nonnull
    ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate);

    @Nonnull
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    /** Whether the slot may hold the stack at all; any stack by default. */
    default boolean isItemValid(int slot, @Nonnull ItemStack stack) {
        return true;
    }
}
