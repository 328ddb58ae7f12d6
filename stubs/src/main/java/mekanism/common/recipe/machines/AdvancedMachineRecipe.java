// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.AdvancedMachineRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.AdvancedMachineInput;
import mekanism.common.recipe.outputs.ItemStackOutput;
import net.minecraft.item.ItemStack;

public abstract class AdvancedMachineRecipe<RECIPE extends AdvancedMachineRecipe<RECIPE>> extends MachineRecipe<AdvancedMachineInput, ItemStackOutput, RECIPE> {
    public int gasUsage;

    protected AdvancedMachineRecipe(AdvancedMachineInput input, ItemStackOutput output) {
        this(input, output, 1);
    }

    protected AdvancedMachineRecipe(AdvancedMachineInput input, ItemStackOutput output, int gasUsage) {
        super(input, output);
        this.gasUsage = gasUsage;
    }

    public ItemStack getItemInput() {
        return getInput().itemStack;
    }

    /** The secondary gas and how much of it one tick uses. */
    public GasStack getGasInput() {
        return new GasStack(getInput().gasType, gasUsage);
    }
}
