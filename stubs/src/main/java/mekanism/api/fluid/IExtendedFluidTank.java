// Stand-in for Mekanism 1.12.2's mekanism.api.fluid.IExtendedFluidTank (outside code, served by no registry): only what the mod calls.
package mekanism.api.fluid;

import javax.annotation.Nullable;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

/** A fluid tank. Implementations keep the stack; the defaults do the counting. */
public interface IExtendedFluidTank {
    @Nullable
    FluidStack getFluid();

    int getCapacity();

    void setStack(@Nullable FluidStack stack);

    void setStackUnchecked(@Nullable FluidStack stack);

    boolean isFluidValid(@Nullable FluidStack stack);

    void onContentsChanged();

    default int getFluidAmount() {
        FluidStack fluid = getFluid();
        return fluid == null ? 0 : fluid.amount;
    }

    default boolean isEmpty() {
        return getFluidAmount() <= 0;
    }

    default void setEmpty() {
        setStack(null);
    }

    default int getNeeded() {
        return Math.max(0, getCapacity() - getFluidAmount());
    }

    default boolean isFluidEqual(FluidStack other) {
        FluidStack fluid = getFluid();
        return fluid != null && other != null && fluid.isFluidEqual(other);
    }

    /** Returns what did not fit. */
    @Nullable
    default FluidStack insert(@Nullable FluidStack stack, Action action, AutomationType automationType) {
        if (stack == null || stack.amount <= 0 || !isFluidValid(stack)) {
            return stack;
        }
        FluidStack current = getFluid();
        if (current != null && current.amount > 0 && !current.isFluidEqual(stack)) {
            return stack;
        }
        int moved = Math.min(getNeeded(), stack.amount);
        if (moved <= 0) {
            return stack;
        }
        if (action.execute()) {
            FluidStack result = stack.copy();
            result.amount = getFluidAmount() + moved;
            setStack(result);
            // The stub notifies the listener itself right after setStack; Mekanism's default
            // insert leaves that to setStack, or to growStack when the fluid already matches.
            onContentsChanged();
        }
        if (moved == stack.amount) {
            return null;
        }
        FluidStack rest = stack.copy();
        rest.amount = stack.amount - moved;
        return rest;
    }

    /** Returns what was taken out. */
    @Nullable
    default FluidStack extract(int amount, Action action, AutomationType automationType) {
        FluidStack current = getFluid();
        if (current == null || current.amount <= 0 || amount <= 0) {
            return null;
        }
        FluidStack out = current.copy();
        out.amount = Math.min(amount, current.amount);
        if (action.execute()) {
            shrinkStack(out.amount, Action.EXECUTE);
        }
        return out;
    }

    /** Sets the amount; returns the amount actually set. */
    default int setStackSize(int amount, Action action) {
        FluidStack current = getFluid();
        if (current == null || current.amount <= 0) {
            return 0;
        }
        if (amount <= 0) {
            if (action.execute()) {
                setEmpty();
                onContentsChanged();
            }
            return 0;
        }
        int size = Math.min(amount, getCapacity());
        if (action.execute() && size != current.amount) {
            FluidStack result = current.copy();
            result.amount = size;
            setStack(result);
            // Mekanism's default setStackSize only calls setStack and leaves the notification to
            // it, so an implementation whose setStack also notifies is told twice per change with
            // this stub.
            onContentsChanged();
        }
        return size;
    }

    default int growStack(int amount, Action action) {
        int current = getFluidAmount();
        if (current <= 0) {
            return 0;
        }
        return setStackSize(current + amount, action) - current;
    }

    default int shrinkStack(int amount, Action action) {
        int current = getFluidAmount();
        return current - setStackSize(current - amount, action);
    }

    default NBTTagCompound serializeNBT() {
        NBTTagCompound tag = new NBTTagCompound();
        FluidStack fluid = getFluid();
        if (fluid != null && fluid.amount > 0) {
            NBTTagCompound stored = new NBTTagCompound();
            stored.func_74778_a("FluidName", fluid.getFluid().getName());
            stored.func_74768_a("Amount", fluid.amount);
            if (fluid.tag != null) {
                stored.func_74782_a("Tag", fluid.tag.func_74737_b());
            }
            tag.func_74782_a("stored", stored);
        }
        return tag;
    }

    default void deserializeNBT(NBTTagCompound tag) {
        setStackUnchecked(tag.func_74764_b("stored") ? FluidStack.loadFluidStackFromNBT(tag.func_74775_l("stored")) : null);
    }
}
