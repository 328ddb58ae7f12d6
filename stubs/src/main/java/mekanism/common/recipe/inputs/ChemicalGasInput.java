// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.ChemicalGasInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import mekanism.api.gas.GasStack;

public class ChemicalGasInput extends MachineInput<ChemicalGasInput> {
    public GasStack input;
    public GasStack uu;

    public ChemicalGasInput() {
    }

    public ChemicalGasInput(GasStack input, GasStack uu) {
        this.input = input;
        this.uu = uu;
    }

    @Override
    public boolean isValid() {
        return input != null && uu != null && input.getGas() != null && uu.amount > 0;
    }

    @Override
    public ChemicalGasInput copy() {
        return new ChemicalGasInput(input == null ? null : input.copy(), uu == null ? null : uu.copy());
    }

    @Override
    public int hashIngredients() {
        return (input == null || input.getGas() == null ? 0 : input.getGas().getName().hashCode()) * 31 + (uu == null || uu.getGas() == null ? 0 : uu.getGas().getName().hashCode());
    }

    @Override
    public boolean testEquality(ChemicalGasInput other) {
        return input != null && other.input != null && input.isGasEqual(other.input) && uu != null && other.uu != null && uu.isGasEqual(other.uu);
    }

    @Override
    public boolean contains(ChemicalGasInput required) {
        return input != null && required.input != null && input.isGasEqual(required.input) && uu != null && required.uu != null && uu.isGasEqual(required.uu) && uu.amount >= required.uu.amount;
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof ChemicalGasInput;
    }
}
