// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.RotaryRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.RotaryInput;
import mekanism.common.recipe.outputs.RotaryOutput;
import net.minecraftforge.fluids.FluidStack;

public class RotaryRecipe extends MachineRecipe<RotaryInput, RotaryOutput, RotaryRecipe> {

    public RotaryRecipe(RotaryInput input, RotaryOutput output) {
        super(input, output);
    }

    @Override
    public RotaryRecipe copy() {
        return new RotaryRecipe(getInput().copy(), getOutput().copy());
    }

    /** Either direction may be null: fluid to gas uses fluidInput and gasOutput, gas to fluid the other two. */
    public RotaryRecipe(FluidStack fluidInput, GasStack gasInput, GasStack gasOutput, FluidStack fluidOutput) {
        this(new RotaryInput(fluidInput, gasInput), new RotaryOutput(gasOutput, fluidOutput));
    }

    public boolean hasFluidToGas() {
        return getInput().fluidInput != null && getOutput().gasOutput != null;
    }

    public boolean hasGasToFluid() {
        return getInput().gasInput != null && getOutput().fluidOutput != null;
    }
}
