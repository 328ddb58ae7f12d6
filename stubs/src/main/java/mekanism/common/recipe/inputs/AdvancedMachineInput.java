// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.AdvancedMachineInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import mekanism.api.gas.Gas;
import net.minecraft.item.ItemStack;

/**
 * Unlike Mekanism, whose load reads the item and gas from NBT, this stub inherits the empty load,
 * so nothing is read.
 */
public class AdvancedMachineInput extends MachineInput<AdvancedMachineInput> {
    public ItemStack itemStack;
    public Gas gasType;

    public AdvancedMachineInput() {
    }

    public AdvancedMachineInput(ItemStack itemStack, Gas gasType) {
        this.itemStack = itemStack;
        this.gasType = gasType;
    }

    @Override
    public boolean isValid() {
        return itemStack != null && !itemStack.func_190926_b() && gasType != null;
    }

    @Override
    public AdvancedMachineInput copy() {
        return new AdvancedMachineInput(itemStack == null ? null : itemStack.func_77946_l(), gasType);
    }

    @Override
    public int hashIngredients() {
        return itemHash(itemStack) * 31 + (gasType == null ? 0 : gasType.getName().hashCode());
    }

    @Override
    public boolean testEquality(AdvancedMachineInput other) {
        return inputItemMatches(itemStack, other.itemStack) && gasType == other.gasType;
    }

    @Override
    public boolean contains(AdvancedMachineInput required) {
        return inputContains(itemStack, required.itemStack) && gasType == required.gasType;
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof AdvancedMachineInput;
    }
}
