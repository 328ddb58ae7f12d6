// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.RotaryInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import mekanism.api.gas.GasStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * load is inherited as the empty stub method, so loading from NBT changes neither field here,
 * unlike Mekanism, whose RotaryInput reads its fluid and gas from the tag.
 */
public class RotaryInput extends MachineInput<RotaryInput> {
    public FluidStack fluidInput;
    public GasStack gasInput;

    public RotaryInput() {
    }

    public RotaryInput(FluidStack fluidInput, GasStack gasInput) {
        this.fluidInput = fluidInput;
        this.gasInput = gasInput;
    }

    @Override
    public boolean isValid() {
        return (fluidInput != null && fluidInput.amount > 0) || (gasInput != null && gasInput.amount > 0);
    }

    @Override
    public RotaryInput copy() {
        return new RotaryInput(fluidInput == null ? null : fluidInput.copy(), gasInput == null ? null : gasInput.copy());
    }

    @Override
    public int hashIngredients() {
        return 0;
    }

    @Override
    public boolean testEquality(RotaryInput other) {
        return (fluidInput != null && other.fluidInput != null && fluidInput.isFluidEqual(other.fluidInput)) || (gasInput != null && other.gasInput != null && gasInput.isGasEqual(other.gasInput));
    }

    @Override
    public boolean contains(RotaryInput required) {
        return (fluidInput != null && required.fluidInput != null && fluidInput.isFluidEqual(required.fluidInput) && fluidInput.amount >= required.fluidInput.amount) || (gasInput != null && required.gasInput != null && gasInput.isGasEqual(required.gasInput) && gasInput.amount >= required.gasInput.amount);
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof RotaryInput;
    }

    public boolean hasFluid() {
        return fluidInput != null;
    }

    public boolean hasGas() {
        return gasInput != null;
    }
}
