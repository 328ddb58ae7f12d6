// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.container.slot.IInsertableSlot (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.container.slot;

import mekanism.common.inventory.container.SelectedWindowData;

/** A container slot that may belong to one window of the screen only. */
public interface IInsertableSlot {
    default boolean exists(SelectedWindowData windowData) {
        return true;
    }
}
