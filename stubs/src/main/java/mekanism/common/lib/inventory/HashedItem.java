// Stand-in for Mekanism 1.12.2's mekanism.common.lib.inventory.HashedItem (outside code, served by no registry): only what the mod calls.
package mekanism.common.lib.inventory;

import java.util.Objects;

import net.minecraft.item.ItemStack;

/** An item type (item, metadata and tag, not count) usable as a map key. */
public final class HashedItem {
    private final ItemStack stack;
    private final int hash;

    private HashedItem(ItemStack stack) {
        this.stack = stack;
        this.hash = Objects.hash(stack.func_77973_b(), stack.func_77952_i(), stack.func_77942_o() ? stack.func_77978_p() : null);
    }

    public static HashedItem create(ItemStack stack) {
        ItemStack copy = stack.func_77946_l();
        copy.func_190920_e(1);
        return new HashedItem(copy);
    }

    public ItemStack getStack() {
        return stack;
    }

    public ItemStack createStack(int count) {
        ItemStack copy = stack.func_77946_l();
        copy.func_190920_e(count);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HashedItem other && ItemStack.func_179545_c(other.stack, stack) && ItemStack.func_77970_a(other.stack, stack);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
