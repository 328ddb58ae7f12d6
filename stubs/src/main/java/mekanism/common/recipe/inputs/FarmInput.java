// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.FarmInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import mekanism.api.gas.GasStack;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public class FarmInput extends MachineInput<FarmInput> {
    public ItemStack itemStack;
    public GasStack gasInput;
    public FluidStack fluidInput;

    public FarmInput() {
    }

    public FarmInput(ItemStack itemStack, GasStack gasInput, FluidStack fluidInput) {
        this.itemStack = itemStack;
        this.gasInput = gasInput;
        this.fluidInput = fluidInput;
    }

    @Override
    public boolean isValid() {
        return itemStack != null && !itemStack.func_190926_b() && (gasInput != null || fluidInput != null);
    }

    @Override
    public FarmInput copy() {
        return new FarmInput(itemStack == null ? null : itemStack.func_77946_l(), gasInput == null ? null : gasInput.copy(), fluidInput == null ? null : fluidInput.copy());
    }

    @Override
    public int hashIngredients() {
        return itemHash(itemStack) * 31 + (gasInput == null || gasInput.getGas() == null ? 0 : gasInput.getGas().getName().hashCode()) + (fluidInput == null || fluidInput.getFluid() == null ? 0 : fluidInput.getFluid().getName().hashCode());
    }

    @Override
    public boolean testEquality(FarmInput other) {
        return inputItemMatches(itemStack, other.itemStack) && (isGasInput() ? gasInput != null && other.gasInput != null && gasInput.isGasEqual(other.gasInput) : fluidInput != null && other.fluidInput != null && fluidInput.isFluidEqual(other.fluidInput));
    }

    @Override
    public boolean contains(FarmInput required) {
        return inputContains(itemStack, required.itemStack) && (required.isGasInput() ? gasInput != null && required.gasInput != null && gasInput.isGasEqual(required.gasInput) && gasInput.amount >= required.gasInput.amount : fluidInput != null && required.fluidInput != null && fluidInput.isFluidEqual(required.fluidInput) && fluidInput.amount >= required.fluidInput.amount);
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof FarmInput;
    }

    public FarmInput(ItemStack itemStack, GasStack gasInput) {
        this(itemStack, gasInput, null);
    }

    public FarmInput(ItemStack itemStack, FluidStack fluidInput) {
        this(itemStack, null, fluidInput);
    }

    /** True when the secondary ingredient is a gas rather than a fluid. */
    public boolean isGasInput() {
        return gasInput != null;
    }
}
