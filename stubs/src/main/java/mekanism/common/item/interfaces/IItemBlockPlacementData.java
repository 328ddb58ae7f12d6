// Stand-in for Mekanism 1.12.2's mekanism.common.item.interfaces.IItemBlockPlacementData (outside code, served by no registry): only what the mod calls.
package mekanism.common.item.interfaces;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** An item block that puts its stored data back onto the tile it placed. */
public interface IItemBlockPlacementData {
    default void restorePlacementData(ItemStack stack, EntityLivingBase player, World world, BlockPos pos, TileEntity tile) {
    }
}
