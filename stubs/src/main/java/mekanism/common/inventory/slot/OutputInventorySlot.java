// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.slot.OutputInventorySlot (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.slot;

import mekanism.api.IContentsListener;

/** A slot only the machine puts things into; anyone may take them out. */
public class OutputInventorySlot extends BasicInventorySlot {
    public static OutputInventorySlot at(IContentsListener listener, int x, int y) {
        return new OutputInventorySlot(listener, x, y);
    }

    protected OutputInventorySlot(IContentsListener listener, int x, int y) {
        super(DEFAULT_LIMIT, alwaysTrueBi, internalOnly, alwaysTrue, listener, x, y);
    }
}
