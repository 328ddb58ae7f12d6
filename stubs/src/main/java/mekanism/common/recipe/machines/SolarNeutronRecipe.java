// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.machines.SolarNeutronRecipe (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.machines;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.GasInput;
import mekanism.common.recipe.outputs.GasOutput;

public class SolarNeutronRecipe extends MachineRecipe<GasInput, GasOutput, SolarNeutronRecipe> {

    public SolarNeutronRecipe(GasInput input, GasOutput output) {
        super(input, output);
    }

    public SolarNeutronRecipe(GasStack input, GasStack output) {
        this(new GasInput(input), new GasOutput(output));
    }

    @Override
    public SolarNeutronRecipe copy() {
        return new SolarNeutronRecipe(getInput().copy(), getOutput().copy());
    }
}
