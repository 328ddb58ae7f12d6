// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.IntegerInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

/**
 * Unlike Mekanism, whose load reads the integer from NBT, this stub's load does nothing.
 */
public class IntegerInput extends MachineInput<IntegerInput> {
    public int ingredient;

    public IntegerInput() {
    }

    public IntegerInput(int ingredient) {
        this.ingredient = ingredient;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public IntegerInput copy() {
        return new IntegerInput(ingredient);
    }

    @Override
    public int hashIngredients() {
        return ingredient;
    }

    @Override
    public boolean testEquality(IntegerInput other) {
        return ingredient == other.ingredient;
    }

    @Override
    public boolean contains(IntegerInput required) {
        return ingredient == required.ingredient;
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof IntegerInput;
    }
}
