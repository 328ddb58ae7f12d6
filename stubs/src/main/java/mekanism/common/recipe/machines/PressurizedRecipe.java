// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.PressurizedRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.PressurizedInput;
import mekanism.common.recipe.outputs.PressurizedOutput;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public class PressurizedRecipe extends MachineRecipe<PressurizedInput, PressurizedOutput, PressurizedRecipe> {
    public double extraEnergy;
    public int ticks;

    public PressurizedRecipe(PressurizedInput input, PressurizedOutput output, double extraEnergy, int ticks) {
        super(input, output);
        this.extraEnergy = extraEnergy;
        this.ticks = ticks;
    }

    public PressurizedRecipe(ItemStack solid, FluidStack fluid, GasStack gas, ItemStack itemOutput, GasStack gasOutput, double extraEnergy, int ticks) {
        this(new PressurizedInput(solid, fluid, gas), new PressurizedOutput(itemOutput, gasOutput), extraEnergy, ticks);
    }

    @Override
    public PressurizedRecipe copy() {
        return new PressurizedRecipe(getInput().copy(), getOutput().copy(), extraEnergy, ticks);
    }
}
