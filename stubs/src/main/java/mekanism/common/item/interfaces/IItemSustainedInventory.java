// Stand-in for Mekanism 1.12.2's mekanism.common.item.interfaces.IItemSustainedInventory (outside code, served by no registry): only what the mod calls.
package mekanism.common.item.interfaces;

import mekanism.common.util.ItemDataUtils;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagList;

/** An item that keeps a tile's inventory in its data map under "Items". */
public interface IItemSustainedInventory {
    default void setSustainedInventory(NBTTagList nbtTags, ItemStack stack) {
        if (nbtTags != null && nbtTags.func_74745_c() > 0) {
            ItemDataUtils.getDataMap(stack).func_74782_a("Items", nbtTags);
        } else {
            ItemDataUtils.removeData(stack, "Items");
        }
    }

    default NBTTagList getSustainedInventory(ItemStack stack) {
        if (ItemDataUtils.hasData(stack, "Items")) {
            return ItemDataUtils.getDataMap(stack).func_150295_c("Items", 10);
        }
        return null;
    }
}
