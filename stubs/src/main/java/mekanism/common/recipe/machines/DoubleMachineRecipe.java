// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.DoubleMachineRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.DoubleMachineInput;
import mekanism.common.recipe.outputs.ItemStackOutput;

public abstract class DoubleMachineRecipe<RECIPE extends DoubleMachineRecipe<RECIPE>> extends MachineRecipe<DoubleMachineInput, ItemStackOutput, RECIPE> {
    protected DoubleMachineRecipe(DoubleMachineInput input, ItemStackOutput output) {
        super(input, output);
    }
}
