// Stand-in for Mekanism 1.12.2's mekanism.common.base.ISustainedData (outside code, served by no registry): only what the mod calls.
package mekanism.common.base;

import net.minecraft.item.ItemStack;

/** A tile whose data goes onto its dropped item and back onto the placed tile. */
public interface ISustainedData {
    void writeSustainedData(ItemStack itemStack);

    void readSustainedData(ItemStack itemStack);
}
