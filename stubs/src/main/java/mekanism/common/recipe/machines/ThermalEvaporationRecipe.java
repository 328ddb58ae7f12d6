// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.ThermalEvaporationRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.FluidInput;
import mekanism.common.recipe.outputs.FluidOutput;
import net.minecraftforge.fluids.FluidStack;

public class ThermalEvaporationRecipe extends MachineRecipe<FluidInput, FluidOutput, ThermalEvaporationRecipe> {

    public ThermalEvaporationRecipe(FluidInput input, FluidOutput output) {
        super(input, output);
    }

    public ThermalEvaporationRecipe(FluidStack input, FluidStack output) {
        this(new FluidInput(input), new FluidOutput(output));
    }

    @Override
    public ThermalEvaporationRecipe copy() {
        return new ThermalEvaporationRecipe(getInput().copy(), getOutput().copy());
    }
}
