// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.CellExtractorRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.outputs.ChanceOutput;
import net.minecraft.item.ItemStack;

public class CellExtractorRecipe extends ChanceMachineRecipe<CellExtractorRecipe> {
    public CellExtractorRecipe(ItemStackInput input, ChanceOutput output) {
        super(input, output);
    }

    public CellExtractorRecipe(ItemStack input, ItemStack primary, ItemStack secondary, double chance) {
        this(new ItemStackInput(input), new ChanceOutput(primary, secondary, chance));
    }

    @Override
    public CellExtractorRecipe copy() {
        return new CellExtractorRecipe(getInput().copy(), getOutput().copy());
    }
}
