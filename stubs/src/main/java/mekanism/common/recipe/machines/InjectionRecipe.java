// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.InjectionRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.Gas;
import mekanism.common.recipe.inputs.AdvancedMachineInput;
import mekanism.common.recipe.outputs.ItemStackOutput;
import net.minecraft.item.ItemStack;

public class InjectionRecipe extends AdvancedMachineRecipe<InjectionRecipe> {
    public InjectionRecipe(AdvancedMachineInput input, ItemStackOutput output, int gasUsage) {
        super(input, output, gasUsage);
    }

    public InjectionRecipe(ItemStack input, Gas gas, ItemStack output) {
        this(new AdvancedMachineInput(input, gas), new ItemStackOutput(output), 1);
    }

    @Override
    public InjectionRecipe copy() {
        return new InjectionRecipe(getInput().copy(), getOutput().copy(), gasUsage);
    }
}
