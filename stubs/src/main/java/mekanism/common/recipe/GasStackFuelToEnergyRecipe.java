// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.GasStackFuelToEnergyRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.GasInput;
import mekanism.common.recipe.machines.MachineRecipe;
import mekanism.common.recipe.outputs.EnergyOutput;

public class GasStackFuelToEnergyRecipe extends MachineRecipe<GasInput, EnergyOutput, GasStackFuelToEnergyRecipe> {

    public GasStackFuelToEnergyRecipe(GasInput input, EnergyOutput output) {
        super(input, output);
    }

    public GasStackFuelToEnergyRecipe(GasStack fuel, double energy) {
        this(new GasInput(fuel), new EnergyOutput(energy));
    }

    @Override
    public GasStackFuelToEnergyRecipe copy() {
        return new GasStackFuelToEnergyRecipe(getInput().copy(), getOutput().copy());
    }
}
