// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.ReplicatorFluidStackRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.GasAndFluidInput;
import mekanism.common.recipe.outputs.FluidOutput;
import net.minecraftforge.fluids.FluidStack;

public class ReplicatorFluidStackRecipe extends MachineRecipe<GasAndFluidInput, FluidOutput, ReplicatorFluidStackRecipe> {
    public double extraEnergy;
    public int ticks;

    public ReplicatorFluidStackRecipe(GasAndFluidInput input, FluidOutput output, double extraEnergy, int ticks) {
        super(input, output);
        this.extraEnergy = extraEnergy;
        this.ticks = ticks;
    }

    public ReplicatorFluidStackRecipe(GasStack uu, FluidStack template, FluidStack output, double extraEnergy, int ticks) {
        this(new GasAndFluidInput(uu, template), new FluidOutput(output), extraEnergy, ticks);
    }

    @Override
    public ReplicatorFluidStackRecipe copy() {
        return new ReplicatorFluidStackRecipe(getInput().copy(), getOutput().copy(), extraEnergy, ticks);
    }
}
