// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.SeparatorRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.FluidInput;
import mekanism.common.recipe.outputs.ChemicalPairOutput;
import net.minecraftforge.fluids.FluidStack;

public class SeparatorRecipe extends MachineRecipe<FluidInput, ChemicalPairOutput, SeparatorRecipe> {
    public double energyUsage;

    public SeparatorRecipe(FluidInput input, ChemicalPairOutput output, double energyUsage) {
        super(input, output);
        this.energyUsage = energyUsage;
    }

    public SeparatorRecipe(FluidStack input, GasStack left, GasStack right, double energyUsage) {
        this(new FluidInput(input), new ChemicalPairOutput(left, right), energyUsage);
    }

    @Override
    public SeparatorRecipe copy() {
        return new SeparatorRecipe(getInput().copy(), getOutput().copy(), energyUsage);
    }
}
