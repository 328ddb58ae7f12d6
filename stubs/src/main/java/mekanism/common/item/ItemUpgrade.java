// Stand-in for Mekanism 1.12.2's mekanism.common.item.ItemUpgrade (outside code, served by no registry): only what the mod calls.
package mekanism.common.item;

import mekanism.common.Upgrade;
import mekanism.common.base.IUpgradeItem;

import net.minecraft.item.ItemStack;

/** The item of one upgrade kind; stacks up to the kind's item stack size. */
public class ItemUpgrade extends ItemMekanism implements IUpgradeItem {
    private final Upgrade upgrade;

    public ItemUpgrade(Upgrade upgrade) {
        this.upgrade = upgrade;
        func_77625_d(upgrade.getMaxItemStackSize());
    }

    @Override
    public Upgrade getUpgradeType(ItemStack stack) {
        return upgrade;
    }
}
