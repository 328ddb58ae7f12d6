// Stand-in for Mekanism 1.12.2's mekanism.common.item.ItemMekanism (outside code, served by no registry): only what the mod calls.
package mekanism.common.item;

import net.minecraft.item.Item;

/** Base of Mekanism's items: at most 64 per stack. */
public class ItemMekanism extends Item {
    public ItemMekanism() {
        func_77625_d(64);
    }
}
