// Stand-in for IndustrialCraft 2's ic2.api.info.IInfoProvider (outside code, served by no registry): only what the mod uses.
package ic2.api.info;

import net.minecraft.item.ItemStack;

public interface IInfoProvider {

    /** Generator fuel value of the item in ticks; lava containers count only when allowLava. */
    int getFuelValue(ItemStack stack, boolean allowLava);
}
