// Stand-in for Mekanism 1.12.2's mekanism.common.capabilities.holder.slot.InventorySlotHelper (outside code, served by no registry): only what the mod calls.
package mekanism.common.capabilities.holder.slot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.api.inventory.IInventorySlot;

/** Collects a tile's slots in order and builds the holder. */
public class InventorySlotHelper {
    private final List<IInventorySlot> slots = new ArrayList<>();
    private boolean built;

    public static InventorySlotHelper create() {
        return new InventorySlotHelper();
    }

    public <SLOT extends IInventorySlot> SLOT addSlot(SLOT slot) {
        if (built) {
            throw new IllegalStateException("Builder has already built");
        }
        slots.add(slot);
        return slot;
    }

    public IInventorySlotHolder build() {
        built = true;
        List<IInventorySlot> view = Collections.unmodifiableList(new ArrayList<>(slots));
        return side -> view;
    }
}
