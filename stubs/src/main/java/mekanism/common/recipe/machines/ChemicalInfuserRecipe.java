// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.ChemicalInfuserRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.ChemicalPairInput;
import mekanism.common.recipe.outputs.GasOutput;

public class ChemicalInfuserRecipe extends MachineRecipe<ChemicalPairInput, GasOutput, ChemicalInfuserRecipe> {

    public ChemicalInfuserRecipe(ChemicalPairInput input, GasOutput output) {
        super(input, output);
    }

    public ChemicalInfuserRecipe(GasStack left, GasStack right, GasStack output) {
        this(new ChemicalPairInput(left, right), new GasOutput(output));
    }

    @Override
    public ChemicalInfuserRecipe copy() {
        return new ChemicalInfuserRecipe(getInput().copy(), getOutput().copy());
    }
}
