// Stand-in for Mekanism 1.12.2's mekanism.common.capabilities.energy.MachineEnergyContainer (outside code, served by no registry): only what the mod calls.
package mekanism.common.capabilities.energy;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import mekanism.api.Action;
import mekanism.api.IContentsListener;

/** The energy store of a machine, read and written through the tile's getters and setters. */
public class MachineEnergyContainer {
    private final DoubleSupplier stored;
    private final DoubleSupplier max;
    private final DoubleConsumer setter;
    private final IContentsListener listener;

    public MachineEnergyContainer(DoubleSupplier stored, DoubleSupplier max, DoubleConsumer setter, IContentsListener listener) {
        this.stored = stored;
        this.max = max;
        this.setter = setter;
        this.listener = listener;
    }

    public double getEnergy() {
        return stored.getAsDouble();
    }

    public double getMaxEnergy() {
        return max.getAsDouble();
    }

    public double getNeeded() {
        return Math.max(0, getMaxEnergy() - getEnergy());
    }

    public void setEnergy(double energy) {
        setter.accept(Math.max(0, Math.min(energy, getMaxEnergy())));
        onContentsChanged();
    }

    /** Returns what did not fit. */
    public double insert(double amount, Action action) {
        if (amount <= 0) {
            return amount;
        }
        double moved = Math.min(amount, getNeeded());
        if (moved > 0 && action.execute()) {
            setEnergy(getEnergy() + moved);
        }
        return amount - moved;
    }

    /** Returns what was taken. */
    public double extract(double amount, Action action) {
        if (amount <= 0) {
            return 0;
        }
        double moved = Math.min(amount, getEnergy());
        if (moved > 0 && action.execute()) {
            setEnergy(getEnergy() - moved);
        }
        return moved;
    }

    public void onContentsChanged() {
        if (listener != null) {
            listener.onContentsChanged();
        }
    }
}
