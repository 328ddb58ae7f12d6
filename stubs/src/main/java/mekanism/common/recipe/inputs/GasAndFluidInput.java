// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.GasAndFluidInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import mekanism.api.gas.GasStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * Unlike Mekanism, whose load reads the gas and fluid from NBT, this stub inherits the empty load,
 * so nothing is read.
 */
public class GasAndFluidInput extends MachineInput<GasAndFluidInput> {
    public GasStack ingredientGas;
    public FluidStack ingredientFluid;

    public GasAndFluidInput() {
    }

    public GasAndFluidInput(GasStack ingredientGas, FluidStack ingredientFluid) {
        this.ingredientGas = ingredientGas;
        this.ingredientFluid = ingredientFluid;
    }

    @Override
    public boolean isValid() {
        return ingredientGas != null && ingredientFluid != null && ingredientGas.amount > 0 && ingredientFluid.amount > 0;
    }

    @Override
    public GasAndFluidInput copy() {
        return new GasAndFluidInput(ingredientGas == null ? null : ingredientGas.copy(), ingredientFluid == null ? null : ingredientFluid.copy());
    }

    @Override
    public int hashIngredients() {
        return (ingredientGas == null || ingredientGas.getGas() == null ? 0 : ingredientGas.getGas().getName().hashCode()) * 31 + (ingredientFluid == null || ingredientFluid.getFluid() == null ? 0 : ingredientFluid.getFluid().getName().hashCode());
    }

    @Override
    public boolean testEquality(GasAndFluidInput other) {
        return ingredientGas != null && other.ingredientGas != null && ingredientGas.isGasEqual(other.ingredientGas) && ingredientFluid != null && other.ingredientFluid != null && ingredientFluid.isFluidEqual(other.ingredientFluid);
    }

    @Override
    public boolean contains(GasAndFluidInput required) {
        return ingredientGas != null && required.ingredientGas != null && ingredientGas.isGasEqual(required.ingredientGas) && ingredientGas.amount >= required.ingredientGas.amount && ingredientFluid != null && required.ingredientFluid != null && ingredientFluid.isFluidEqual(required.ingredientFluid) && ingredientFluid.amount >= required.ingredientFluid.amount;
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof GasAndFluidInput;
    }
}
