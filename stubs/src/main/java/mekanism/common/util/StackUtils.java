// Stand-in for Mekanism 1.12.2's mekanism.common.util.StackUtils (outside code, served by no registry): only what the mod calls.
package mekanism.common.util;

import net.minecraft.item.ItemStack;

public final class StackUtils {
    private StackUtils() {
    }

    /** A copy of the stack with the given count; empty when the count is not positive. */
    public static ItemStack size(ItemStack stack, int size) {
        if (size <= 0 || stack.func_190926_b()) {
            return ItemStack.field_190927_a;
        }
        ItemStack copy = stack.func_77946_l();
        copy.func_190920_e(size);
        return copy;
    }
}
