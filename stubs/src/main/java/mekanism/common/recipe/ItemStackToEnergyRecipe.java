// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.ItemStackToEnergyRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.machines.MachineRecipe;
import mekanism.common.recipe.outputs.EnergyOutput;
import net.minecraft.item.ItemStack;

public class ItemStackToEnergyRecipe extends MachineRecipe<ItemStackInput, EnergyOutput, ItemStackToEnergyRecipe> {

    public ItemStackToEnergyRecipe(ItemStackInput input, EnergyOutput output) {
        super(input, output);
    }

    public ItemStackToEnergyRecipe(ItemStack fuel, double energy) {
        this(new ItemStackInput(fuel), new EnergyOutput(energy));
    }

    @Override
    public ItemStackToEnergyRecipe copy() {
        return new ItemStackToEnergyRecipe(getInput().copy(), getOutput().copy());
    }
}
