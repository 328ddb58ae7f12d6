// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.DissolutionRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasRegistry;
import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.outputs.GasOutput;
import net.minecraft.item.ItemStack;

public class DissolutionRecipe extends MachineRecipe<ItemStackInput, GasOutput, DissolutionRecipe> {
    public GasStack acidInput;

    public DissolutionRecipe(ItemStackInput input, GasOutput output, GasStack acidInput) {
        super(input, output);
        this.acidInput = acidInput;
    }

    public DissolutionRecipe(ItemStack input, GasStack output, GasStack acidInput) {
        this(new ItemStackInput(input), new GasOutput(output), acidInput);
    }

    @Override
    public DissolutionRecipe copy() {
        return new DissolutionRecipe(getInput().copy(), getOutput().copy(), acidInput);
    }

    /** Uses one unit of the registered sulfuric acid gas per tick. */
    public DissolutionRecipe(ItemStack input, GasStack output) {
        this(input, output, new GasStack(GasRegistry.getGas("sulfuricacid"), 1));
    }

    public ItemStack getItemInput() {
        return getInput().ingredient;
    }

    /** The acid and how much one tick uses. */
    public GasStack getGasInput() {
        return acidInput;
    }
}
