// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.outputs.GasOutput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.outputs;

import mekanism.api.gas.GasStack;

public class GasOutput extends MachineOutput<GasOutput> {
    public GasStack output;

    public GasOutput(GasStack output) {
        this.output = output;
    }

    @Override
    public GasOutput copy() {
        return new GasOutput(output == null ? null : output.copy());
    }
}
