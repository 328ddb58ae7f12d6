// Stand-in for Forge 1.12.2's net.minecraftforge.items.IItemHandlerModifiable (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.items;

import javax.annotation.Nonnull;

import net.minecraft.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, @Nonnull ItemStack stack);
}
