// Stand-in for Mekanism 1.12.2's mekanism.common.integration.crafttweaker.gas.IGasStack (outside code, served by no registry): only what the mod calls.
package mekanism.common.integration.crafttweaker.gas;

import mekanism.api.gas.GasStack;

/** A gas stack as CraftTweaker scripts see it. */
public interface IGasStack {
    String getName();

    int getAmount();

    GasStack toGasStack();
}
