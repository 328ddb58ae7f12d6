// Stand-in for Forge 1.12.2's net.minecraftforge.fluids.capability.IFluidHandlerItem (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fluids.capability;

import net.minecraft.item.ItemStack;

/** A fluid handler for an item; {@link #getContainer()} is the stack after the fills/drains done so far. */
public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
