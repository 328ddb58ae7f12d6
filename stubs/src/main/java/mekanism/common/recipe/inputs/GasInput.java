// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.GasInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import mekanism.api.gas.GasStack;

/**
 * Unlike Mekanism, whose load reads the gas from NBT, this stub inherits the empty load, so
 * nothing is read.
 */
public class GasInput extends MachineInput<GasInput> {
    public GasStack ingredient;

    public GasInput() {
    }

    public GasInput(GasStack ingredient) {
        this.ingredient = ingredient;
    }

    @Override
    public boolean isValid() {
        return ingredient != null && ingredient.getGas() != null && ingredient.amount > 0;
    }

    @Override
    public GasInput copy() {
        return new GasInput(ingredient == null ? null : ingredient.copy());
    }

    @Override
    public int hashIngredients() {
        return (ingredient == null || ingredient.getGas() == null ? 0 : ingredient.getGas().getName().hashCode());
    }

    @Override
    public boolean testEquality(GasInput other) {
        return ingredient != null && other.ingredient != null && ingredient.isGasEqual(other.ingredient);
    }

    @Override
    public boolean contains(GasInput required) {
        return ingredient != null && required.ingredient != null && ingredient.isGasEqual(required.ingredient) && ingredient.amount >= required.ingredient.amount;
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof GasInput;
    }
}
