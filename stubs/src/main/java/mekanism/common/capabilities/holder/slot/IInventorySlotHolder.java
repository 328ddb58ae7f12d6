// Stand-in for Mekanism 1.12.2's mekanism.common.capabilities.holder.slot.IInventorySlotHolder (outside code, served by no registry): only what the mod calls.
package mekanism.common.capabilities.holder.slot;

import java.util.List;

import mekanism.api.inventory.IInventorySlot;

import net.minecraft.util.EnumFacing;

public interface IInventorySlotHolder {
    /** The slots reachable from that side; null means every slot. */
    List<IInventorySlot> getInventorySlots(EnumFacing side);
}
