// Stand-in for CraftTweaker's crafttweaker.mc1120.liquid.MCLiquidStack (outside code, served by no registry): the ILiquidStack wrapper.
package crafttweaker.mc1120.liquid;

import java.util.Objects;

import crafttweaker.api.liquid.ILiquidStack;

import net.minecraftforge.fluids.FluidStack;

/** Holds its own copy of a Forge fluid stack. */
public final class MCLiquidStack implements ILiquidStack {

    private final FluidStack stack;

    public MCLiquidStack(FluidStack stack) {
        this.stack = Objects.requireNonNull(stack, "stack").copy();
    }

    @Override
    public FluidStack getInternal() {
        return stack;
    }

    @Override
    public String getName() {
        return stack.getFluid().getName();
    }

    @Override
    public int getAmount() {
        return stack.amount;
    }

    @Override
    public ILiquidStack withAmount(int amount) {
        FluidStack copy = stack.copy();
        copy.amount = amount;
        return new MCLiquidStack(copy);
    }

    @Override
    public String toString() {
        return "<liquid:" + getName() + ">" + (stack.amount == 1 ? "" : " * " + stack.amount);
    }
}
