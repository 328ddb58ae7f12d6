// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.CrusherRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.outputs.ItemStackOutput;
import net.minecraft.item.ItemStack;

public class CrusherRecipe extends BasicMachineRecipe<CrusherRecipe> {
    public CrusherRecipe(ItemStackInput input, ItemStackOutput output) {
        super(input, output);
    }

    public CrusherRecipe(ItemStack input, ItemStack output) {
        this(new ItemStackInput(input), new ItemStackOutput(output));
    }

    @Override
    public CrusherRecipe copy() {
        return new CrusherRecipe(getInput().copy(), getOutput().copy());
    }
}
