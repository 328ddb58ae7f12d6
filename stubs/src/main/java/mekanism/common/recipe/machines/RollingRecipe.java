// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.RollingRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.outputs.ItemStackOutput;
import net.minecraft.item.ItemStack;

public class RollingRecipe extends BasicMachineRecipe<RollingRecipe> {
    public RollingRecipe(ItemStackInput input, ItemStackOutput output) {
        super(input, output);
    }

    public RollingRecipe(ItemStack input, ItemStack output) {
        this(new ItemStackInput(input), new ItemStackOutput(output));
    }

    @Override
    public RollingRecipe copy() {
        return new RollingRecipe(getInput().copy(), getOutput().copy());
    }
}
