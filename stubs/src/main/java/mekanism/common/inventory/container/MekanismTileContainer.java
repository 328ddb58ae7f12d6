// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.container.MekanismTileContainer (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.container;

import mekanism.api.inventory.IInventorySlot;
import mekanism.common.inventory.slot.BasicInventorySlot;
import mekanism.common.tile.prefab.TileEntityContainerBlock;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;

/** The container of a tile's screen: the tile's slots, then the player's inventory. */
public class MekanismTileContainer<TILE extends TileEntityContainerBlock> extends MekanismContainer {
    protected final TILE tile;

    public MekanismTileContainer(TILE tile, InventoryPlayer inv) {
        super(inv);
        this.tile = tile;
        addSlotsAndOpen();
    }

    public TILE getTileEntity() {
        return tile;
    }

    @Override
    protected void addSlots() {
        super.addSlots();
        if (tile != null) {
            for (IInventorySlot slot : tile.getInventorySlots(null)) {
                // Only BasicInventorySlot entries get a container slot here, and any other
                // IInventorySlot is skipped, unlike Mekanism, which asks each slot for its
                // container slot and adds it when one is given.
                if (slot instanceof BasicInventorySlot basic) {
                    addSlot(basic.createContainerSlot());
                }
            }
        }
    }

    @Override
    protected void openInventory(InventoryPlayer inventory) {
        super.openInventory(inventory);
        if (tile != null) {
            tile.open(inventory.field_70458_d);
        }
    }

    @Override
    protected void closeInventory(EntityPlayer player) {
        super.closeInventory(player);
        if (tile != null) {
            tile.close(player);
        }
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return tile != null && tile.func_70300_a(player);
    }
}
