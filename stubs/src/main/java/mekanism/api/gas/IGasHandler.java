// Stand-in for Mekanism 1.12.2's mekanism.api.gas.IGasHandler (outside code, served by no registry): only what the mod calls.
package mekanism.api.gas;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.util.EnumFacing;

/** A block side that takes in and gives out gas. */
public interface IGasHandler {
    /** Returns the amount taken in. */
    int receiveGas(EnumFacing side, GasStack stack, boolean doTransfer);

    /** Returns what was given out, or null. */
    @Nullable
    GasStack drawGas(EnumFacing side, int amount, boolean doTransfer);

    boolean canReceiveGas(EnumFacing side, Gas type);

    boolean canDrawGas(EnumFacing side, Gas type);

    @Nonnull
    default GasTankInfo[] getTankInfo() {
        return new GasTankInfo[0];
    }
}
