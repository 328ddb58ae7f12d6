// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.InfusionInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import mekanism.api.infuse.InfuseType;
import mekanism.common.InfuseStorage;
import net.minecraft.item.ItemStack;

/**
 * Unlike Mekanism, whose load reads the infusion and item from NBT, this stub inherits the empty
 * load, so nothing is read.
 */
public class InfusionInput extends MachineInput<InfusionInput> {
    public InfuseStorage infuse;
    public ItemStack inputStack;

    public InfusionInput() {
    }

    public InfusionInput(InfuseStorage infuse, ItemStack inputStack) {
        this.infuse = infuse;
        this.inputStack = inputStack;
    }

    @Override
    public boolean isValid() {
        return infuse != null && infuse.getType() != null && inputStack != null && !inputStack.func_190926_b();
    }

    @Override
    public InfusionInput copy() {
        return new InfusionInput(infuse == null ? null : new InfuseStorage(infuse.getType(), infuse.getAmount()), inputStack == null ? null : inputStack.func_77946_l());
    }

    @Override
    public int hashIngredients() {
        return itemHash(inputStack) * 31 + (infuse == null || infuse.getType() == null ? 0 : infuse.getType().name.hashCode());
    }

    @Override
    public boolean testEquality(InfusionInput other) {
        return inputItemMatches(inputStack, other.inputStack) && infuse != null && other.infuse != null && infuse.getType() == other.infuse.getType();
    }

    @Override
    public boolean contains(InfusionInput required) {
        return inputContains(inputStack, required.inputStack) && infuse != null && required.infuse != null && infuse.getType() == required.infuse.getType() && infuse.getAmount() >= required.infuse.getAmount();
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof InfusionInput;
    }

    public InfusionInput(InfuseType type, int amount, ItemStack inputStack) {
        this(new InfuseStorage(type, amount), inputStack);
    }
}
