// Stand-in for Mekanism 1.12.2's mekanism.api.IMekWrench (outside code, served by no registry): only what the mod calls.
package mekanism.api;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.RayTraceResult;

/** An item that works as a wrench on Mekanism blocks. */
public interface IMekWrench {
    boolean canUseWrench(EntityPlayer player, EnumHand hand, ItemStack stack, RayTraceResult rayTrace);

    default void wrenchUsed(EntityPlayer player, EnumHand hand, ItemStack stack, RayTraceResult rayTrace) {
    }
}
