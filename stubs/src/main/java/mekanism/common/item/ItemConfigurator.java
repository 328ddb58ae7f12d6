// Stand-in for Mekanism 1.12.2's mekanism.common.item.ItemConfigurator (outside code, served by no registry): only what the mod calls.
package mekanism.common.item;

import mekanism.api.IMekWrench;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.RayTraceResult;

/** Mekanism's Configurator, held in its wrench mode: a wrench on every block it is used on. */
public class ItemConfigurator extends ItemMekanism implements IMekWrench {
    public ItemConfigurator() {
        func_77625_d(1);
    }

    @Override
    public boolean canUseWrench(EntityPlayer player, EnumHand hand, ItemStack stack, RayTraceResult rayTrace) {
        return true;
    }
}
