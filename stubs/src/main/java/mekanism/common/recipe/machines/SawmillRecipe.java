// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.SawmillRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.outputs.ChanceOutput;
import net.minecraft.item.ItemStack;

public class SawmillRecipe extends ChanceMachineRecipe<SawmillRecipe> {
    public SawmillRecipe(ItemStackInput input, ChanceOutput output) {
        super(input, output);
    }

    public SawmillRecipe(ItemStack input, ItemStack primary, ItemStack secondary, double chance) {
        this(new ItemStackInput(input), new ChanceOutput(primary, secondary, chance));
    }

    @Override
    public SawmillRecipe copy() {
        return new SawmillRecipe(getInput().copy(), getOutput().copy());
    }
}
