// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.NucleosynthesizerRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.NucleosynthesizerInput;
import mekanism.common.recipe.outputs.ItemStackOutput;
import net.minecraft.item.ItemStack;

public class NucleosynthesizerRecipe extends MachineRecipe<NucleosynthesizerInput, ItemStackOutput, NucleosynthesizerRecipe> {
    public double extraEnergy;
    public int ticks;

    public NucleosynthesizerRecipe(NucleosynthesizerInput input, ItemStackOutput output, double extraEnergy, int ticks) {
        super(input, output);
        this.extraEnergy = extraEnergy;
        this.ticks = ticks;
    }

    public NucleosynthesizerRecipe(ItemStack solid, GasStack gas, ItemStack output, double extraEnergy, int ticks) {
        this(new NucleosynthesizerInput(solid, gas), new ItemStackOutput(output), extraEnergy, ticks);
    }

    @Override
    public NucleosynthesizerRecipe copy() {
        return new NucleosynthesizerRecipe(getInput().copy(), getOutput().copy(), extraEnergy, ticks);
    }
}
