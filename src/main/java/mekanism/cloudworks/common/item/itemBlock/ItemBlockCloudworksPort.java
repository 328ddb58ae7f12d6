package mekanism.cloudworks.common.item.itemBlock;

import javax.annotation.Nonnull;

import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import mekanism.common.util.MekanismPlacementData;

import net.minecraft.block.Block;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Item form of the port and team recovery blocks. Owner, security mode and the sustained port data
 * that the block writes on the drop go back onto the placed tile, as for the dashboard.
 */
public class ItemBlockCloudworksPort extends ItemBlockCloudworksDashboard {

    public ItemBlockCloudworksPort(Block block) {
        super(block);
    }

    @Override
    public void restorePlacementData(@Nonnull ItemStack stack, @Nonnull EntityLivingBase player, @Nonnull World world, @Nonnull BlockPos pos, @Nonnull TileEntity tile) {
        if (tile instanceof TileEntityCloudworksPort) {
            MekanismPlacementData.restoreCommon(stack, player, tile);
        }
    }
}
