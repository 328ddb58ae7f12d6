// Stand-in for Forge 1.12.2's net.minecraftforge.energy.IEnergyStorage (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.energy;

/** Forge Energy: a store of FE that can accept and give energy. */
public interface IEnergyStorage {
    int receiveEnergy(int maxReceive, boolean simulate);

    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
