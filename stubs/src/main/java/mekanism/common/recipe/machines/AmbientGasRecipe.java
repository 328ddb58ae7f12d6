// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.AmbientGasRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.IntegerInput;
import mekanism.common.recipe.outputs.ChanceGasOutput;

public class AmbientGasRecipe extends MachineRecipe<IntegerInput, ChanceGasOutput, AmbientGasRecipe> {

    public AmbientGasRecipe(IntegerInput input, ChanceGasOutput output) {
        super(input, output);
    }

    public AmbientGasRecipe(int dimension, GasStack output, double chance) {
        this(new IntegerInput(dimension), new ChanceGasOutput(output, chance));
    }

    @Override
    public AmbientGasRecipe copy() {
        return new AmbientGasRecipe(getInput().copy(), getOutput().copy());
    }
}
