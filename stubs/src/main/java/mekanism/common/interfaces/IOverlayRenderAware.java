// Stand-in for Mekanism 1.12.2's mekanism.common.interfaces.IOverlayRenderAware (outside code, served by no registry): only what the mod calls.
package mekanism.common.interfaces;

import net.minecraft.item.ItemStack;

/** An item that draws its own overlay in slots; returns whether it drew one. */
public interface IOverlayRenderAware {
    boolean renderItemOverlayIntoGUI(ItemStack stack, int xPosition, int yPosition);
}
