// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.TurningRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.outputs.ItemStackOutput;
import net.minecraft.item.ItemStack;

public class TurningRecipe extends BasicMachineRecipe<TurningRecipe> {
    public TurningRecipe(ItemStackInput input, ItemStackOutput output) {
        super(input, output);
    }

    public TurningRecipe(ItemStack input, ItemStack output) {
        this(new ItemStackInput(input), new ItemStackOutput(output));
    }

    @Override
    public TurningRecipe copy() {
        return new TurningRecipe(getInput().copy(), getOutput().copy());
    }
}
