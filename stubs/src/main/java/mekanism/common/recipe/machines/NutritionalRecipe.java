// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.NutritionalRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.outputs.FluidOutput;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public class NutritionalRecipe extends MachineRecipe<ItemStackInput, FluidOutput, NutritionalRecipe> {

    public NutritionalRecipe(ItemStackInput input, FluidOutput output) {
        super(input, output);
    }

    public NutritionalRecipe(ItemStack input, FluidStack output) {
        this(new ItemStackInput(input), new FluidOutput(output));
    }

    @Override
    public NutritionalRecipe copy() {
        return new NutritionalRecipe(getInput().copy(), getOutput().copy());
    }
}
