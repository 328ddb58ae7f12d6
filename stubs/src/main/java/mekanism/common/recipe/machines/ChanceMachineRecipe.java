// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.ChanceMachineRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.outputs.ChanceOutput;

public abstract class ChanceMachineRecipe<RECIPE extends ChanceMachineRecipe<RECIPE>> extends MachineRecipe<ItemStackInput, ChanceOutput, RECIPE> {
    protected ChanceMachineRecipe(ItemStackInput input, ChanceOutput output) {
        super(input, output);
    }
}
