// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.outputs.ChanceGasOutput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.outputs;

import java.util.Random;
import mekanism.api.gas.GasStack;

public class ChanceGasOutput extends MachineOutput<ChanceGasOutput> {
    public GasStack output;
    public double primaryChance;

    public ChanceGasOutput(GasStack output, double primaryChance) {
        this.output = output;
        this.primaryChance = primaryChance;
    }

    @Override
    public ChanceGasOutput copy() {
        return new ChanceGasOutput(output == null ? null : output.copy(), primaryChance);
    }

    public boolean checkPrimary(Random random) {
        return output != null && random.nextDouble() <= primaryChance;
    }

    public GasStack getMaxOutput() {
        return output == null ? null : output.copy();
    }
}
