// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.ChemicalPairInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import mekanism.api.gas.GasStack;

/**
 * Unlike Mekanism, whose load reads both gases from NBT, this stub inherits the empty load, so
 * nothing is read.
 */
public class ChemicalPairInput extends MachineInput<ChemicalPairInput> {
    public GasStack leftGas;
    public GasStack rightGas;

    public ChemicalPairInput() {
    }

    public ChemicalPairInput(GasStack leftGas, GasStack rightGas) {
        this.leftGas = leftGas;
        this.rightGas = rightGas;
    }

    @Override
    public boolean isValid() {
        return leftGas != null && rightGas != null && leftGas.amount > 0 && rightGas.amount > 0;
    }

    @Override
    public ChemicalPairInput copy() {
        return new ChemicalPairInput(leftGas == null ? null : leftGas.copy(), rightGas == null ? null : rightGas.copy());
    }

    @Override
    public int hashIngredients() {
        return (leftGas == null || leftGas.getGas() == null ? 0 : leftGas.getGas().getName().hashCode()) + (rightGas == null || rightGas.getGas() == null ? 0 : rightGas.getGas().getName().hashCode());
    }

    @Override
    public boolean testEquality(ChemicalPairInput other) {
        return (leftGas != null && other.leftGas != null && leftGas.isGasEqual(other.leftGas) && rightGas != null && other.rightGas != null && rightGas.isGasEqual(other.rightGas)) || (leftGas != null && other.rightGas != null && leftGas.isGasEqual(other.rightGas) && rightGas != null && other.leftGas != null && rightGas.isGasEqual(other.leftGas));
    }

    @Override
    public boolean contains(ChemicalPairInput required) {
        return (leftGas != null && required.leftGas != null && leftGas.isGasEqual(required.leftGas) && leftGas.amount >= required.leftGas.amount && rightGas != null && required.rightGas != null && rightGas.isGasEqual(required.rightGas) && rightGas.amount >= required.rightGas.amount) || (leftGas != null && required.rightGas != null && leftGas.isGasEqual(required.rightGas) && leftGas.amount >= required.rightGas.amount && rightGas != null && required.leftGas != null && rightGas.isGasEqual(required.leftGas) && rightGas.amount >= required.leftGas.amount);
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof ChemicalPairInput;
    }

    public ChemicalPairInput swap() {
        return new ChemicalPairInput(rightGas, leftGas);
    }
}
