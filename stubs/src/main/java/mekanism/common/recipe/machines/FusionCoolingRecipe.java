// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.FusionCoolingRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.FluidInput;
import mekanism.common.recipe.outputs.FluidOutput;
import net.minecraftforge.fluids.FluidStack;

public class FusionCoolingRecipe extends MachineRecipe<FluidInput, FluidOutput, FusionCoolingRecipe> {

    public FusionCoolingRecipe(FluidInput input, FluidOutput output) {
        super(input, output);
    }

    public FusionCoolingRecipe(FluidStack input, FluidStack output) {
        this(new FluidInput(input), new FluidOutput(output));
    }

    @Override
    public FusionCoolingRecipe copy() {
        return new FusionCoolingRecipe(getInput().copy(), getOutput().copy());
    }
}
