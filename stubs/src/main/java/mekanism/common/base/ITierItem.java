// Stand-in for Mekanism 1.12.2's mekanism.common.base.ITierItem (outside code, served by no registry): only what the mod calls.
package mekanism.common.base;

import mekanism.common.tier.BaseTier;

import net.minecraft.item.ItemStack;

/** An item whose stacks carry a tier. */
public interface ITierItem {
    BaseTier getBaseTier(ItemStack stack);

    void setBaseTier(ItemStack stack, BaseTier tier);
}
