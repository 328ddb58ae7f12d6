// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.AlloyRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.DoubleMachineInput;
import mekanism.common.recipe.outputs.ItemStackOutput;
import net.minecraft.item.ItemStack;

public class AlloyRecipe extends DoubleMachineRecipe<AlloyRecipe> {
    public AlloyRecipe(DoubleMachineInput input, ItemStackOutput output) {
        super(input, output);
    }

    public AlloyRecipe(ItemStack input, ItemStack extra, ItemStack output) {
        this(new DoubleMachineInput(input, extra), new ItemStackOutput(output));
    }

    @Override
    public AlloyRecipe copy() {
        return new AlloyRecipe(getInput().copy(), getOutput().copy());
    }
}
