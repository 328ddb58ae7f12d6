// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.slot.InputInventorySlot (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.slot;

import java.util.function.Predicate;

import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;

import net.minecraft.item.ItemStack;

/** A slot things are put into; automation can take out only what no longer fits the insert rule. */
public class InputInventorySlot extends BasicInventorySlot {
    public static InputInventorySlot at(IContentsListener listener, int x, int y) {
        return new InputInventorySlot(alwaysTrue, alwaysTrue, listener, x, y);
    }

    public static InputInventorySlot at(Predicate<ItemStack> validator, IContentsListener listener, int x, int y) {
        return new InputInventorySlot(validator, validator, listener, x, y);
    }

    public InputInventorySlot(Predicate<ItemStack> insertPredicate, Predicate<ItemStack> validator, IContentsListener listener, int x, int y) {
        super(DEFAULT_LIMIT, (stack, automationType) -> automationType != AutomationType.EXTERNAL || !insertPredicate.test(stack),
              (stack, automationType) -> insertPredicate.test(stack), validator, listener, x, y);
    }
}
