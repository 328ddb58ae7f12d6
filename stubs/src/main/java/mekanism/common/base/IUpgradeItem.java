// Stand-in for Mekanism 1.12.2's mekanism.common.base.IUpgradeItem (outside code, served by no registry): only what the mod calls.
package mekanism.common.base;

import mekanism.common.Upgrade;

import net.minecraft.item.ItemStack;

public interface IUpgradeItem {
    Upgrade getUpgradeType(ItemStack stack);
}
