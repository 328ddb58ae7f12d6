// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.RecyclerRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.outputs.ChanceOutput2;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

public class RecyclerRecipe extends Chance2MachineRecipe<RecyclerRecipe> {
    /** What the recycler gives for items without a recipe; the host may replace it. */
    public static ItemStack DEFAULT_OUTPUT = new ItemStack(Items.field_151121_aF);

    public RecyclerRecipe(ItemStackInput input, ChanceOutput2 output) {
        super(input, output);
    }

    public RecyclerRecipe(ItemStack input, ItemStack output, double chance) {
        this(new ItemStackInput(input), new ChanceOutput2(output, chance));
    }

    @Override
    public RecyclerRecipe copy() {
        return new RecyclerRecipe(getInput().copy(), getOutput().copy());
    }
}
