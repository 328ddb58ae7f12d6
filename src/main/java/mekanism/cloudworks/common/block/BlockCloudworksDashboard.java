/*
 * Cloudworks dashboard block, a BlockQIODashboard variant whose states always carry active set to
 * true and whose tile is a TileEntityCloudDashboard. A click opens that tile's GUI through
 * CloudworksEntry, and only players passing SecurityUtils.canAccess can remove it. Its drop stack
 * carries the tile's owner UUID, security mode, inventory and sustained data, so that state
 * travels with the item.
 */
package mekanism.cloudworks.common.block;

import javax.annotation.Nonnull;

import mekanism.cloudworks.common.CloudworksEntry;
import mekanism.cloudworks.common.item.itemBlock.ItemBlockCloudworksDashboard;
import mekanism.cloudworks.common.tile.TileEntityCloudDashboard;
import mekanism.common.block.BlockQIODashboard;
import mekanism.common.block.states.BlockStateFacing;
import mekanism.common.block.states.BlockStateQIOComponent;
import mekanism.common.util.SecurityUtils;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class BlockCloudworksDashboard extends BlockQIODashboard {

    /**
     * The default state faces north with active set to true, matching the value func_176221_a
     * forces later.
     */
    public BlockCloudworksDashboard() {
        this.func_180632_j(this.func_176223_P().func_177226_a(BlockStateFacing.facingProperty, EnumFacing.NORTH).func_177226_a(BlockStateQIOComponent.activeProperty, Boolean.valueOf(true)));
        this.func_149649_H();
    }

    @Override
    public boolean hasTileEntity(@Nonnull IBlockState state) {
        return true;
    }

    @Override
    public TileEntity func_149915_a(@Nonnull World world, int meta) {
        return new TileEntityCloudDashboard();
    }

    @Nonnull
    @Override
    @Deprecated
    public IBlockState func_176221_a(@Nonnull IBlockState state, IBlockAccess world, BlockPos pos) {
        // Whatever the parent computes, active is overwritten with true, so the returned state
        // never reads as inactive.
        return super.func_176221_a(state, world, pos).func_177226_a(BlockStateQIOComponent.activeProperty, Boolean.valueOf(true));
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ) {
        // The GUI is opened only when field_72995_K is false, and true is returned in both cases.
        if (!world.field_72995_K)
            CloudworksEntry.openTile(player, pos);

        return true;
    }

    /*
     * METHOD OVERRIDES
     */

    @Override
    public boolean removedByPlayer(@Nonnull IBlockState state, World world, @Nonnull BlockPos pos, @Nonnull EntityPlayer player, boolean willHarvest) {
        // The && short-circuits: when the access check fails, the parent removal is never called
        // and false is returned.
        return SecurityUtils.canAccess(player, world.func_175625_s(pos)) && super.removedByPlayer(state, world, pos, player, willHarvest);
    }

    @Nonnull
    @Override
    protected ItemStack getDropItem(@Nonnull IBlockState state, @Nonnull IBlockAccess world, @Nonnull BlockPos pos) {
        ItemStack itemStack = new ItemStack(this);

        TileEntity tile = world.func_175625_s(pos);

        // If the tile is missing or of another type, or the stack's item is not an
        // ItemBlockCloudworksDashboard, a bare stack with no stored owner, security or inventory
        // is returned.
        if (tile instanceof TileEntityCloudDashboard) {
            TileEntityCloudDashboard dash = (TileEntityCloudDashboard) tile;
            Item item = itemStack.func_77973_b();

            if (item instanceof ItemBlockCloudworksDashboard) {
                ItemBlockCloudworksDashboard cloudItem = (ItemBlockCloudworksDashboard) item;
                cloudItem.setOwnerUUID(itemStack, dash.getSecurity().getOwnerUUID());
                cloudItem.setSecurity(itemStack, dash.getSecurity().getMode());
                cloudItem.setSustainedInventory(dash.getInventory(), itemStack);
                dash.writeSustainedData(itemStack);
            }
        }

        return itemStack;
    }
}
