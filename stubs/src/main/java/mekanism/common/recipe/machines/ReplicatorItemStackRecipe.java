// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.ReplicatorItemStackRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.NucleosynthesizerInput;
import mekanism.common.recipe.outputs.ItemStackOutput;
import net.minecraft.item.ItemStack;

public class ReplicatorItemStackRecipe extends MachineRecipe<NucleosynthesizerInput, ItemStackOutput, ReplicatorItemStackRecipe> {
    public double extraEnergy;
    public int ticks;

    public ReplicatorItemStackRecipe(NucleosynthesizerInput input, ItemStackOutput output, double extraEnergy, int ticks) {
        super(input, output);
        this.extraEnergy = extraEnergy;
        this.ticks = ticks;
    }

    public ReplicatorItemStackRecipe(ItemStack template, GasStack gas, ItemStack output, double extraEnergy, int ticks) {
        this(new NucleosynthesizerInput(template, gas), new ItemStackOutput(output), extraEnergy, ticks);
    }

    @Override
    public ReplicatorItemStackRecipe copy() {
        return new ReplicatorItemStackRecipe(getInput().copy(), getOutput().copy(), extraEnergy, ticks);
    }
}
