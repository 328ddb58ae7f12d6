// Stand-in for RedstoneFlux's cofh.redstoneflux.api.IEnergyContainerItem (outside code, served by no registry): only what the mod uses.
package cofh.redstoneflux.api;

import net.minecraft.item.ItemStack;

/** An item that stores RF in its stack. */
public interface IEnergyContainerItem {

    /** Adds up to maxReceive RF to the stack; returns how much was (or would be) added. */
    int receiveEnergy(ItemStack container, int maxReceive, boolean simulate);

    /** Takes up to maxExtract RF from the stack; returns how much was (or would be) taken. */
    int extractEnergy(ItemStack container, int maxExtract, boolean simulate);

    int getEnergyStored(ItemStack container);

    int getMaxEnergyStored(ItemStack container);
}
