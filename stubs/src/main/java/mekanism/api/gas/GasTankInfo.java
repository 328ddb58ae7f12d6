// Stand-in for Mekanism 1.12.2's mekanism.api.gas.GasTankInfo (outside code, served by no registry): only what the mod calls.
package mekanism.api.gas;

import javax.annotation.Nullable;

/** What a gas tank reports about itself. */
public interface GasTankInfo {
    @Nullable
    GasStack getGas();

    int getStored();

    int getMaxGas();
}
