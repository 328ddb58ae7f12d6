// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.container.item.ItemStackSlotAccess (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.container.item;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;

/** Where a held item sits in the player's inventory: hand and slot. */
public class ItemStackSlotAccess {
    private final InventoryPlayer inventory;
    private final EnumHand hand;
    private final int slot;
    private final ItemStack stack;

    public ItemStackSlotAccess(InventoryPlayer inventory, EnumHand hand, int slot, ItemStack stack) {
        this.inventory = inventory;
        this.hand = hand;
        this.slot = slot;
        this.stack = stack;
    }

    public EnumHand getHand() {
        return hand;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getStack() {
        return stack;
    }

    /** The stack now in that place (the off hand, or the given slot). */
    public ItemStack getCurrentStack() {
        if (hand == EnumHand.OFF_HAND) {
            return inventory.field_184439_c.isEmpty() ? ItemStack.field_190927_a : inventory.field_184439_c.get(0);
        }
        return slot >= 0 && slot < inventory.field_70462_a.size() ? inventory.field_70462_a.get(slot) : ItemStack.field_190927_a;
    }

    /** True while the very stack this access was made for is still in its place. */
    public boolean isOriginalStackPresent() {
        return getCurrentStack() == stack;
    }

    public InventoryPlayer getInventory() {
        return inventory;
    }
}
