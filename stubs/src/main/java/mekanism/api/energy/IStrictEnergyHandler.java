// Stand-in for Mekanism 1.12.2's mekanism.api.energy.IStrictEnergyHandler (outside code, served by no registry): only what the mod calls.
package mekanism.api.energy;

import mekanism.api.Action;

/** Something holding energy in one or more containers, in Mekanism joules. */
public interface IStrictEnergyHandler {
    int getEnergyContainerCount();

    double getEnergy(int container);

    void setEnergy(int container, double energy);

    double getMaxEnergy(int container);

    double getNeededEnergy(int container);

    /** Returns the energy that did not fit. */
    double insertEnergy(int container, double amount, Action action);

    /** Returns the energy taken out. */
    double extractEnergy(int container, double amount, Action action);

    default double insertEnergy(double amount, Action action) {
        double left = amount;
        for (int i = 0; i < getEnergyContainerCount() && left > 0; i++) {
            left = insertEnergy(i, left, action);
        }
        return left;
    }

    default double extractEnergy(double amount, Action action) {
        double taken = 0;
        for (int i = 0; i < getEnergyContainerCount() && taken < amount; i++) {
            taken += extractEnergy(i, amount - taken, action);
        }
        return taken;
    }
}
