// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.DoubleMachineInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import net.minecraft.item.ItemStack;

/**
 * Unlike Mekanism, whose load reads both item stacks from NBT, this stub inherits the empty load,
 * so nothing is read.
 */
public class DoubleMachineInput extends MachineInput<DoubleMachineInput> {
    public ItemStack itemStack;
    public ItemStack extraStack;

    public DoubleMachineInput() {
    }

    public DoubleMachineInput(ItemStack itemStack, ItemStack extraStack) {
        this.itemStack = itemStack;
        this.extraStack = extraStack;
    }

    @Override
    public boolean isValid() {
        return itemStack != null && !itemStack.func_190926_b() && extraStack != null && !extraStack.func_190926_b();
    }

    @Override
    public DoubleMachineInput copy() {
        return new DoubleMachineInput(itemStack == null ? null : itemStack.func_77946_l(), extraStack == null ? null : extraStack.func_77946_l());
    }

    @Override
    public int hashIngredients() {
        return itemHash(itemStack) * 31 + itemHash(extraStack);
    }

    @Override
    public boolean testEquality(DoubleMachineInput other) {
        return inputItemMatches(itemStack, other.itemStack) && inputItemMatches(extraStack, other.extraStack);
    }

    @Override
    public boolean contains(DoubleMachineInput required) {
        return inputContains(itemStack, required.itemStack) && inputContains(extraStack, required.extraStack);
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof DoubleMachineInput;
    }
}
