// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.WasherRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.GasAndFluidInput;
import mekanism.common.recipe.outputs.GasOutput;
import net.minecraftforge.fluids.FluidStack;

public class WasherRecipe extends MachineRecipe<GasAndFluidInput, GasOutput, WasherRecipe> {

    public WasherRecipe(GasAndFluidInput input, GasOutput output) {
        super(input, output);
    }

    public WasherRecipe(GasStack gas, FluidStack fluid, GasStack output) {
        this(new GasAndFluidInput(gas, fluid), new GasOutput(output));
    }

    @Override
    public WasherRecipe copy() {
        return new WasherRecipe(getInput().copy(), getOutput().copy());
    }
}
