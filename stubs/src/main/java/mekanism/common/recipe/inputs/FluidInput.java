// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.FluidInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import net.minecraftforge.fluids.FluidStack;

/**
 * Unlike Mekanism, whose load reads the fluid from NBT, this stub inherits the empty load, so
 * nothing is read.
 */
public class FluidInput extends MachineInput<FluidInput> {
    public FluidStack ingredient;

    public FluidInput() {
    }

    public FluidInput(FluidStack ingredient) {
        this.ingredient = ingredient;
    }

    @Override
    public boolean isValid() {
        return ingredient != null && ingredient.getFluid() != null && ingredient.amount > 0;
    }

    @Override
    public FluidInput copy() {
        return new FluidInput(ingredient == null ? null : ingredient.copy());
    }

    @Override
    public int hashIngredients() {
        return (ingredient == null || ingredient.getFluid() == null ? 0 : ingredient.getFluid().getName().hashCode());
    }

    @Override
    public boolean testEquality(FluidInput other) {
        return ingredient != null && other.ingredient != null && ingredient.isFluidEqual(other.ingredient);
    }

    @Override
    public boolean contains(FluidInput required) {
        return ingredient != null && required.ingredient != null && ingredient.isFluidEqual(required.ingredient) && ingredient.amount >= required.ingredient.amount;
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof FluidInput;
    }
}
