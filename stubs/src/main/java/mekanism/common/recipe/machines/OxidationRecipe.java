// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.OxidationRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.outputs.GasOutput;
import net.minecraft.item.ItemStack;

public class OxidationRecipe extends MachineRecipe<ItemStackInput, GasOutput, OxidationRecipe> {

    public OxidationRecipe(ItemStackInput input, GasOutput output) {
        super(input, output);
    }

    public OxidationRecipe(ItemStack input, GasStack output) {
        this(new ItemStackInput(input), new GasOutput(output));
    }

    @Override
    public OxidationRecipe copy() {
        return new OxidationRecipe(getInput().copy(), getOutput().copy());
    }
}
