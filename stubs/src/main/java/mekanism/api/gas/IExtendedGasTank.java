// Stand-in for Mekanism 1.12.2's mekanism.api.gas.IExtendedGasTank (outside code, served by no registry): only what the mod calls.
package mekanism.api.gas;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import net.minecraft.nbt.NBTTagCompound;

/** A gas tank. Implementations keep the stack; the defaults do the counting. */
public interface IExtendedGasTank extends GasTankInfo {
    void setStack(@Nullable GasStack stack);

    void setStackUnchecked(@Nullable GasStack stack);

    boolean isValid(@Nullable GasStack stack);

    void onContentsChanged();

    default int getGasAmount() {
        GasStack gas = getGas();
        return gas == null ? 0 : gas.amount;
    }

    @Override
    default int getStored() {
        return getGasAmount();
    }

    default boolean isEmpty() {
        return getGasAmount() <= 0;
    }

    default void setEmpty() {
        setStack(null);
    }

    default int getNeeded() {
        return Math.max(0, getMaxGas() - getGasAmount());
    }

    @Nonnull
    default GasTankInfo getInfo() {
        return this;
    }

    default boolean isTypeEqual(@Nullable GasStack other) {
        GasStack gas = getGas();
        return gas != null && other != null && gas.isGasEqual(other);
    }

    /** Returns what did not fit. */
    @Nullable
    default GasStack insert(@Nullable GasStack stack, Action action, AutomationType automationType) {
        if (stack == null || stack.amount <= 0 || !isValid(stack)) {
            return stack;
        }
        GasStack current = getGas();
        if (current != null && current.amount > 0 && !current.isGasEqual(stack)) {
            return stack;
        }
        int moved = Math.min(getNeeded(), stack.amount);
        if (moved <= 0) {
            return stack;
        }
        if (action.execute()) {
            setStack(new GasStack(stack.getGas(), getGasAmount() + moved));
            // The stub notifies right after setStack; Mekanism's default leaves the notification
            // to setStack itself.
            onContentsChanged();
        }
        return moved == stack.amount ? null : new GasStack(stack.getGas(), stack.amount - moved);
    }

    /** Returns what was taken out. */
    @Nullable
    default GasStack extract(int amount, Action action, AutomationType automationType) {
        GasStack current = getGas();
        if (current == null || current.amount <= 0 || amount <= 0) {
            return null;
        }
        GasStack out = new GasStack(current.getGas(), Math.min(amount, current.amount));
        if (action.execute()) {
            shrinkStack(out.amount, Action.EXECUTE);
        }
        return out;
    }

    default int setStackSize(int amount, Action action) {
        GasStack current = getGas();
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
        int size = Math.min(amount, getMaxGas());
        if (action.execute() && size != current.amount) {
            setStack(new GasStack(current.getGas(), size));
            // Mekanism's default setStackSize only calls setStack and lets it notify, so an
            // implementation whose setStack also notifies is told twice per change with this stub.
            onContentsChanged();
        }
        return size;
    }

    default int growStack(int amount, Action action) {
        int current = getGasAmount();
        if (current <= 0) {
            return 0;
        }
        return setStackSize(current + amount, action) - current;
    }

    default int shrinkStack(int amount, Action action) {
        int current = getGasAmount();
        return current - setStackSize(current - amount, action);
    }

    default NBTTagCompound serializeNBT() {
        NBTTagCompound tag = new NBTTagCompound();
        GasStack gas = getGas();
        if (gas != null && gas.amount > 0) {
            tag.func_74782_a("stored", gas.write(new NBTTagCompound()));
        }
        return tag;
    }

    default void deserializeNBT(NBTTagCompound tag) {
        setStackUnchecked(tag.func_74764_b("stored") ? GasStack.readFromNBT(tag.func_74775_l("stored")) : null);
    }
}
