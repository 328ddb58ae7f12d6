// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.ReplicatorGasStackRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.ChemicalGasInput;
import mekanism.common.recipe.outputs.GasOutput;

public class ReplicatorGasStackRecipe extends MachineRecipe<ChemicalGasInput, GasOutput, ReplicatorGasStackRecipe> {
    public double extraEnergy;
    public int ticks;

    public ReplicatorGasStackRecipe(ChemicalGasInput input, GasOutput output, double extraEnergy, int ticks) {
        super(input, output);
        this.extraEnergy = extraEnergy;
        this.ticks = ticks;
    }

    public ReplicatorGasStackRecipe(GasStack template, GasStack uu, GasStack output, double extraEnergy, int ticks) {
        this(new ChemicalGasInput(template, uu), new GasOutput(output), extraEnergy, ticks);
    }

    @Override
    public ReplicatorGasStackRecipe copy() {
        return new ReplicatorGasStackRecipe(getInput().copy(), getOutput().copy(), extraEnergy, ticks);
    }
}
