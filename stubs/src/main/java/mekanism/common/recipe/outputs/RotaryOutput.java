// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.outputs.RotaryOutput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.outputs;

import mekanism.api.gas.GasStack;
import net.minecraftforge.fluids.FluidStack;

public class RotaryOutput extends MachineOutput<RotaryOutput> {
    public GasStack gasOutput;
    public FluidStack fluidOutput;

    public RotaryOutput(GasStack gasOutput, FluidStack fluidOutput) {
        this.gasOutput = gasOutput;
        this.fluidOutput = fluidOutput;
    }

    @Override
    public RotaryOutput copy() {
        return new RotaryOutput(gasOutput == null ? null : gasOutput.copy(), fluidOutput == null ? null : fluidOutput.copy());
    }

    public boolean hasGas() {
        return gasOutput != null;
    }

    public boolean hasFluid() {
        return fluidOutput != null;
    }
}
