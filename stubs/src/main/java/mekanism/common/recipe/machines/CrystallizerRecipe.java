// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.CrystallizerRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.GasInput;
import mekanism.common.recipe.outputs.ItemStackOutput;
import net.minecraft.item.ItemStack;

public class CrystallizerRecipe extends MachineRecipe<GasInput, ItemStackOutput, CrystallizerRecipe> {

    public CrystallizerRecipe(GasInput input, ItemStackOutput output) {
        super(input, output);
    }

    public CrystallizerRecipe(GasStack input, ItemStack output) {
        this(new GasInput(input), new ItemStackOutput(output));
    }

    @Override
    public CrystallizerRecipe copy() {
        return new CrystallizerRecipe(getInput().copy(), getOutput().copy());
    }
}
