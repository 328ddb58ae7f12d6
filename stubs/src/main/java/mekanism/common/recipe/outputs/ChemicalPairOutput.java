// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.outputs.ChemicalPairOutput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.outputs;

import mekanism.api.gas.GasStack;

public class ChemicalPairOutput extends MachineOutput<ChemicalPairOutput> {
    public GasStack leftGas;
    public GasStack rightGas;

    public ChemicalPairOutput(GasStack leftGas, GasStack rightGas) {
        this.leftGas = leftGas;
        this.rightGas = rightGas;
    }

    @Override
    public ChemicalPairOutput copy() {
        return new ChemicalPairOutput(leftGas == null ? null : leftGas.copy(), rightGas == null ? null : rightGas.copy());
    }
}
