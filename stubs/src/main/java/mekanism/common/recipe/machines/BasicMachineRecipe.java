// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.BasicMachineRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.outputs.ItemStackOutput;

public abstract class BasicMachineRecipe<RECIPE extends BasicMachineRecipe<RECIPE>> extends MachineRecipe<ItemStackInput, ItemStackOutput, RECIPE> {
    protected BasicMachineRecipe(ItemStackInput input, ItemStackOutput output) {
        super(input, output);
    }
}
