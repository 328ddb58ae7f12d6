// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.PurificationRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.Gas;
import mekanism.common.recipe.inputs.AdvancedMachineInput;
import mekanism.common.recipe.outputs.ItemStackOutput;
import net.minecraft.item.ItemStack;

public class PurificationRecipe extends AdvancedMachineRecipe<PurificationRecipe> {
    public PurificationRecipe(AdvancedMachineInput input, ItemStackOutput output, int gasUsage) {
        super(input, output, gasUsage);
    }

    public PurificationRecipe(ItemStack input, Gas gas, ItemStack output) {
        this(new AdvancedMachineInput(input, gas), new ItemStackOutput(output), 1);
    }

    @Override
    public PurificationRecipe copy() {
        return new PurificationRecipe(getInput().copy(), getOutput().copy(), gasUsage);
    }
}
