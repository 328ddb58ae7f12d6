// Stand-in for Mekanism 1.12.2's mekanism.common.integration.crafttweaker.helpers.GasHelper (outside code, served by no registry): only what the mod calls.
package mekanism.common.integration.crafttweaker.helpers;

import mekanism.api.gas.GasStack;
import mekanism.common.integration.crafttweaker.gas.IGasStack;

public final class GasHelper {
    private GasHelper() {
    }

    public static GasStack toGas(IGasStack gas) {
        return gas == null ? null : gas.toGasStack();
    }
}
