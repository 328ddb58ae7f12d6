// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.outputs.EnergyOutput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.outputs;

public class EnergyOutput extends MachineOutput<EnergyOutput> {
    public double energyOutput;

    public EnergyOutput(double energyOutput) {
        this.energyOutput = energyOutput;
    }

    @Override
    public EnergyOutput copy() {
        return new EnergyOutput(energyOutput);
    }
}
