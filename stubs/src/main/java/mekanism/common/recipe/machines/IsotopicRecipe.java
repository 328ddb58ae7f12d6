// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.IsotopicRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.GasInput;
import mekanism.common.recipe.outputs.GasOutput;

public class IsotopicRecipe extends MachineRecipe<GasInput, GasOutput, IsotopicRecipe> {

    public IsotopicRecipe(GasInput input, GasOutput output) {
        super(input, output);
    }

    public IsotopicRecipe(GasStack input, GasStack output) {
        this(new GasInput(input), new GasOutput(output));
    }

    @Override
    public IsotopicRecipe copy() {
        return new IsotopicRecipe(getInput().copy(), getOutput().copy());
    }
}
