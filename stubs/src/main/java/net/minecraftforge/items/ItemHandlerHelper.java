// Stand-in for Forge 1.12.2's net.minecraftforge.items.ItemHandlerHelper (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.items;

import javax.annotation.Nonnull;

import net.minecraft.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    /** Offers the stack to each slot in turn; returns what is left. */
    @Nonnull
    public static ItemStack insertItem(IItemHandler dest, @Nonnull ItemStack stack, boolean simulate) {
        if (dest == null || stack.func_190926_b()) {
            return stack;
        }
        for (int i = 0; i < dest.getSlots(); i++) {
            stack = dest.insertItem(i, stack, simulate);
            if (stack.func_190926_b()) {
                return ItemStack.field_190927_a;
            }
        }
        return stack;
    }

    /** Same item, damage and tag: the two could share one stack. */
    public static boolean canItemStacksStack(@Nonnull ItemStack a, @Nonnull ItemStack b) {
        if (a.func_190926_b() || !a.func_77969_a(b) || a.func_77942_o() != b.func_77942_o()) {
            return false;
        }
        return !a.func_77942_o() || a.func_77978_p().equals(b.func_77978_p());
    }

    @Nonnull
    public static ItemStack copyStackWithSize(@Nonnull ItemStack stack, int size) {
        if (size == 0) {
            return ItemStack.field_190927_a;
        }
        ItemStack copy = stack.func_77946_l();
        copy.func_190920_e(size);
        return copy;
    }

    /** Tops up stacks of the same kind first, then uses empty slots; returns what is left. */
    @Nonnull
    public static ItemStack insertItemStacked(IItemHandler inventory, @Nonnull ItemStack stack, boolean simulate) {
        if (inventory == null || stack.func_190926_b()) {
            return stack;
        }
        if (!stack.func_77985_e()) {
            return insertItem(inventory, stack, simulate);
        }
        int size = inventory.getSlots();
        for (int i = 0; i < size; i++) {
            ItemStack slot = inventory.getStackInSlot(i);
            if (canItemStacksStack(slot, stack)) {
                stack = inventory.insertItem(i, stack, simulate);
                if (stack.func_190926_b()) {
                    return ItemStack.field_190927_a;
                }
            }
        }
        for (int i = 0; i < size; i++) {
            if (inventory.getStackInSlot(i).func_190926_b()) {
                stack = inventory.insertItem(i, stack, simulate);
                if (stack.func_190926_b()) {
                    return ItemStack.field_190927_a;
                }
            }
        }
        return stack;
    }
}
