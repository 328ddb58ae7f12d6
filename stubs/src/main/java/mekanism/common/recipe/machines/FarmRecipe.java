// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.FarmRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.FarmInput;
import mekanism.common.recipe.outputs.FarmOutput;

public class FarmRecipe extends MachineRecipe<FarmInput, FarmOutput, FarmRecipe> {

    public FarmRecipe(FarmInput input, FarmOutput output) {
        super(input, output);
    }

    @Override
    public FarmRecipe copy() {
        return new FarmRecipe(getInput().copy(), getOutput().copy());
    }
}
