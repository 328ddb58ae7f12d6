// Stand-in for Minecraft 1.12.2's net.minecraft.inventory.IContainerListener (outside code, served by no registry): only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

public interface IContainerListener {
    /** sendAllContents */
    void func_71110_a(Container container, NonNullList<ItemStack> items);

    /** sendSlotContents */
    void func_71111_a(Container container, int slot, ItemStack stack);

    /** sendWindowProperty */
    void func_71112_a(Container container, int id, int value);

    /** sendAllWindowProperties */
    void func_175173_a(Container container, IInventory inventory);
}
