// Stand-in for Mekanism 1.12.2's mekanism.common.integration.wrenches.Wrenches (outside code, served by no registry): only what the mod calls.
package mekanism.common.integration.wrenches;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import mekanism.api.IMekWrench;

import net.minecraft.item.ItemStack;

/** Finds the wrench behaviour of a held item: the item itself, or a registered provider. */
public final class Wrenches {
    private static final List<Function<ItemStack, IMekWrench>> PROVIDERS = new ArrayList<>();

    private Wrenches() {
    }

    public static void register(Function<ItemStack, IMekWrench> provider) {
        PROVIDERS.add(provider);
    }

    public static IMekWrench getHandler(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) {
            return null;
        }
        if (stack.func_77973_b() instanceof IMekWrench wrench) {
            return wrench;
        }
        for (Function<ItemStack, IMekWrench> provider : PROVIDERS) {
            IMekWrench wrench = provider.apply(stack);
            if (wrench != null) {
                return wrench;
            }
        }
        return null;
    }
}
