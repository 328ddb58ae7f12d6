/*
 * Runs the screen of a TileEntityCloudInput and adds special handling for the slots backed by the
 * tile's own inventory. After the normal slots are built, addSlots builds an index from each tile
 * inventory slot to the PortInputContainerSlot that wraps it. Both the full inventory snapshot and
 * the per-tick change pass switch those slots into syncing mode for the duration of the call.
 * Clicks on a port slot are refused when the slot does not exist in the player's selected window,
 * and swap clicks on it are always refused.
 */
package mekanism.cloudworks.common.inventory.container;

import javax.annotation.Nonnull;

import mekanism.cloudworks.common.content.CloudworksPortInputSlot;
import mekanism.cloudworks.common.tile.TileEntityCloudInput;
import mekanism.common.inventory.container.MekanismTileContainer;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.container.slot.VirtualInventoryContainerSlot;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

public class ContainerCloudInputPort extends MekanismTileContainer<TileEntityCloudInput> {

    /**
     * Index i matches tile inventory slot i; an entry stays null if no container slot wraps that
     * inventory slot.
     */
    private CloudworksPortInputSlot.PortInputContainerSlot[] portSlots;
    public ContainerCloudInputPort(InventoryPlayer inv, TileEntityCloudInput tile) {
        super(tile, inv);
    }

    @Override
    public boolean func_75145_c(@Nonnull EntityPlayer player) {
        // Requires a tile, the tile's usable-by-player check, and its own access check.
        return tile != null && tile.func_70300_a(player) && tile.canPlayerAccess(player);
    }

    @Override
    protected void addSlots() {
        super.addSlots();
        // The array is sized before the null-tile return, so a missing tile leaves an empty array
        // and getPortSlot returns null for every index.
        this.portSlots = new CloudworksPortInputSlot.PortInputContainerSlot[tile == null ? 0 : tile.getInventorySlots(null).size()];

        if (tile == null) return;

        // Map each tile inventory slot to the container slot backed by it
        for (int i = 0; i < portSlots.length; i++)
            for (int j = 0; j < field_75151_b.size(); j++) {
                Object o = field_75151_b.get(j);
                if (o instanceof CloudworksPortInputSlot.PortInputContainerSlot) {
                    CloudworksPortInputSlot.PortInputContainerSlot s = (CloudworksPortInputSlot.PortInputContainerSlot) o;
                    // Matches by identity against the tile's slot object; the first container slot
                    // found wins, and the break stops the search for that index.
                    if (s.getInventorySlot() == tile.getInventorySlots(null).get(i)) {
                        portSlots[i] = s;
                        break;
                    }
                }
            }
    }

    public VirtualInventoryContainerSlot getPortSlot(int slot) {
        // Returns null for negative or out-of-range indexes, and before addSlots has run.
        return portSlots == null || slot < 0 || slot >= portSlots.length ? null : portSlots[slot];
    }

    @Override
    public NonNullList<ItemStack> func_75138_a() {
        // The finally clears the flag even if the snapshot throws, so the slots never stay in
        // syncing mode.
        setPortSlotsSyncing(true);
        try {
            return super.func_75138_a();
        }finally {
            setPortSlotsSyncing(false);
        }
    }

    @Override
    public void func_75142_b() {
        setPortSlotsSyncing(true);
        try {
            super.func_75142_b();
        }finally {
            setPortSlotsSyncing(false);
        }
    }

    @Nonnull
    @Override
    public ItemStack func_184996_a(int slotId, int dragType, ClickType clickType, EntityPlayer player) {
        if (!this.func_75145_c(player)) return ItemStack.field_190927_a;

        if (slotId >= 0 && slotId < field_75151_b.size()) {
            Slot slot = field_75151_b.get(slotId);
            if (slot instanceof CloudworksPortInputSlot.PortInputContainerSlot) {
                CloudworksPortInputSlot.PortInputContainerSlot s = (CloudworksPortInputSlot.PortInputContainerSlot) slot;
                // The client reads the container's own selected window; the server looks it up by
                // the clicking player's UUID.
                SelectedWindowData selectedWindow = player.field_70170_p.field_72995_K ? getSelectedWindow() : getSelectedWindow(player.func_110124_au());
                // Returning the empty stack drops the click without passing it to the normal slot
                // handling.
                if (!s.exists(selectedWindow) || clickType == ClickType.SWAP) return ItemStack.field_190927_a;
            }
        }
        return super.func_184996_a(slotId, dragType, clickType, player);
    }

    private void setPortSlotsSyncing(boolean syncing) {
        // portSlots is null until addSlots has run, and sync calls made before then are skipped.
        if (portSlots == null)
            return;
        for (CloudworksPortInputSlot.PortInputContainerSlot slot : portSlots)
            if (slot != null)
                slot.setSyncing(syncing);
    }


}
