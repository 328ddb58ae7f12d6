// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.outputs.FluidOutput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.outputs;

import net.minecraftforge.fluids.FluidStack;

public class FluidOutput extends MachineOutput<FluidOutput> {
    public FluidStack output;

    public FluidOutput(FluidStack output) {
        this.output = output;
    }

    @Override
    public FluidOutput copy() {
        return new FluidOutput(output == null ? null : output.copy());
    }
}
