/*
 * Stores either a fluid or a gas under one listener, and setting a non-empty stack of one kind
 * clears the other. Two inner views expose that single store as a Mekanism fluid tank and a gas
 * tank, and each view delegates back to the outer methods, so both views share the same state and
 * notifications. Every store path clamps to that kind's capacity, and the listener fires only when
 * contents actually change.
 */
package mekanism.cloudworks.common.content;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import mekanism.api.Action;
import mekanism.api.IContentsListener;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.gas.GasStack;
import mekanism.api.gas.GasTankInfo;
import mekanism.api.gas.IExtendedGasTank;

import net.minecraftforge.fluids.FluidStack;

public final class CloudworksHybridTank {

    public static final int FLUID_CAPACITY = 350_000;
    public static final int GAS_CAPACITY = 16_000_000;

    @Nullable
    private final IContentsListener listener;
    /**
     * The views keep no state of their own, so handing both out lets fluid and gas code work on
     * one shared store.
     */
    private final FluidView fluidView = new FluidView();
    private final GasView gasView = new GasView();

    @Nullable
    private FluidStack fluid;
    @Nullable
    private GasStack gas;

    public CloudworksHybridTank(@Nullable IContentsListener listener) {
        this.listener = listener;
    }

    public IExtendedFluidTank fluidView() {
        return fluidView;
    }

    public IExtendedGasTank gasView() {
        return gasView;
    }

    /**
     * A stack with zero or negative amount counts as empty, just like null.
     */
    private boolean hasFluid() {
        return fluid != null && fluid.amount > 0;
    }

    private boolean hasGas() {
        return gas != null && gas.amount > 0;
    }

    private void changed() {
        if (listener != null) listener.onContentsChanged();
    }

    /**
     * The listener fires only if something was actually held, so draining an empty tank stays
     * silent.
     */
    public void drainAll() {
        boolean changed = hasFluid() || hasGas();
        fluid = null;
        gas = null;
        if (changed) changed();
    }

    /**
     * Applies the change through the fluid view's shrinkStack in execute mode, and does nothing
     * when the tank holds no fluid or amount is not positive.
     */
    void shrinkFluid(int amount) {
        if (hasFluid() && amount > 0) fluidView().shrinkStack(amount, Action.EXECUTE);
    }

    void shrinkGas(int amount) {
        if (hasGas() && amount > 0) gasView().shrinkStack(amount, Action.EXECUTE);
    }

    @Nullable
    public FluidStack getFluid() {
        return hasFluid() ? fluid : null;
    }

    /**
     * A null or non-positive stack empties the fluid. Any other stack replaces gas, is stored as a
     * new stack clamped to 350000 (a 400000 stack stores 350000), and notifies only if fluid type
     * or amount differs from what was held.
     */
    public void setFluid(@Nullable FluidStack stack) {
        if (stack == null || stack.amount <= 0) {
            if (hasFluid()) {
                fluid = null;
                changed();
            }
            return;
        }
        // Gas is dropped first, so when gas was held hasFluid() is false below and the change is
        // always reported.
        gas = null;
        FluidStack copy = new FluidStack(stack, Math.min(stack.amount, FLUID_CAPACITY));
        if (!hasFluid() || fluid.amount != copy.amount || !fluid.isFluidEqual(copy)) {
            fluid = copy;
            changed();
        }
    }

    @Nullable
    public GasStack getGas() {
        return hasGas() ? gas : null;
    }

    /**
     * Mirrors setFluid for gas, clamping to 16000000 and clearing any fluid.
     */
    public void setGas(@Nullable GasStack stack) {
        if (stack == null || stack.amount <= 0) {
            if (hasGas()) {
                gas = null;
                changed();
            }
            return;
        }
        fluid = null;
        GasStack copy = new GasStack(stack.getGas(), Math.min(stack.amount, GAS_CAPACITY));
        if (!hasGas() || gas.amount != copy.amount || !gas.isGasEqual(copy)) {
            gas = copy;
            changed();
        }
    }

    public int getFluidAmount() {
        return hasFluid() ? fluid.amount : 0;
    }

    public int getGasAmount() {
        return hasGas() ? gas.amount : 0;
    }

    /**
     * Gives the free space for a given fluid. Holding gas gives 0 and an empty tank gives 350000.
     * Holding 100000 of a fluid gives 250000 for the same fluid and 0 for a different one or a
     * null template.
     */
    public int fluidCapacityFor(@Nullable FluidStack template) {
        if (hasGas()) return 0;
        if (!hasFluid()) return FLUID_CAPACITY;
        return template != null && fluid.isFluidEqual(template) ? Math.max(0, FLUID_CAPACITY - fluid.amount) : 0;
    }

    /**
     * Same rule as fluidCapacityFor, on the gas side with a 16000000 capacity.
     */
    public int gasCapacityFor(@Nullable GasStack template) {
        if (hasFluid()) return 0;
        if (!hasGas()) return GAS_CAPACITY;
        return template != null && gas.isGasEqual(template) ? Math.max(0, GAS_CAPACITY - gas.amount) : 0;
    }

    void growFluid(int amount) {
        if (hasFluid() && amount > 0) fluidView().growStack(amount, Action.EXECUTE);
    }

    void growGas(int amount) {
        if (hasGas() && amount > 0) gasView().growStack(amount, Action.EXECUTE);
    }

    private final class FluidView implements IExtendedFluidTank {
        @Nullable
        public FluidStack getFluid() {
            return CloudworksHybridTank.this.getFluid();
        }

        public int getCapacity() {
            return FLUID_CAPACITY;
        }

        public void setStack(@Nullable FluidStack stack) {
            CloudworksHybridTank.this.setFluid(stack);
        }

        /**
         * Unchecked sets still go through setFluid, so clamping and the gas clear apply here too.
         */
        public void setStackUnchecked(@Nullable FluidStack stack) {
            CloudworksHybridTank.this.setFluid(stack);
        }

        /**
         * Any fluid is accepted while no gas is held, whatever its type.
         */
        public boolean isFluidValid(@Nullable FluidStack stack) {
            return !CloudworksHybridTank.this.hasGas();
        }

        public void onContentsChanged() {
            CloudworksHybridTank.this.changed();
        }
    }

    private final class GasView implements IExtendedGasTank {
        @Nullable
        public GasStack getGas() {
            return CloudworksHybridTank.this.getGas();
        }

        public int getMaxGas() {
            return GAS_CAPACITY;
        }

        public int getGasAmount() {
            return CloudworksHybridTank.this.getGasAmount();
        }

        public void setStack(@Nullable GasStack stack) {
            CloudworksHybridTank.this.setGas(stack);
        }

        public void setStackUnchecked(@Nullable GasStack stack) {
            CloudworksHybridTank.this.setGas(stack);
        }

        public boolean isValid(@Nullable GasStack stack) {
            return !CloudworksHybridTank.this.hasFluid();
        }

        public void onContentsChanged() {
            CloudworksHybridTank.this.changed();
        }

        /**
         * The view serves as its own GasTankInfo.
         */
        @Nonnull
        public GasTankInfo getInfo() {
            return this;
        }
    }
}
