// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.MetallurgicInfuserRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.common.InfuseStorage;
import mekanism.common.recipe.inputs.InfusionInput;
import mekanism.common.recipe.outputs.ItemStackOutput;
import net.minecraft.item.ItemStack;

public class MetallurgicInfuserRecipe extends MachineRecipe<InfusionInput, ItemStackOutput, MetallurgicInfuserRecipe> {

    public MetallurgicInfuserRecipe(InfusionInput input, ItemStackOutput output) {
        super(input, output);
    }

    public MetallurgicInfuserRecipe(InfuseStorage infuse, ItemStack input, ItemStack output) {
        this(new InfusionInput(infuse, input), new ItemStackOutput(output));
    }

    @Override
    public MetallurgicInfuserRecipe copy() {
        return new MetallurgicInfuserRecipe(getInput().copy(), getOutput().copy());
    }
}
