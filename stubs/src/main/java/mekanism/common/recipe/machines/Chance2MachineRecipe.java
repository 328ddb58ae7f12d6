// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.Chance2MachineRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.outputs.ChanceOutput2;

public abstract class Chance2MachineRecipe<RECIPE extends Chance2MachineRecipe<RECIPE>> extends MachineRecipe<ItemStackInput, ChanceOutput2, RECIPE> {
    protected Chance2MachineRecipe(ItemStackInput input, ChanceOutput2 output) {
        super(input, output);
    }
}
