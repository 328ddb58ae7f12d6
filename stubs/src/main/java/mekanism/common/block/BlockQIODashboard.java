// Stand-in for Mekanism 1.12.2's mekanism.common.block.BlockQIODashboard (outside code, served by no registry): only what the mod calls.
package mekanism.common.block;

import javax.annotation.Nonnull;

import mekanism.common.block.states.BlockStateFacing;
import mekanism.common.block.states.BlockStateQIOComponent;
import mekanism.common.tile.prefab.TileEntityBasicBlock;
import mekanism.common.util.MekanismUtils;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** The QIO dashboard block: facing and active state, facing taken from its tile. */
public class BlockQIODashboard extends BlockMekanismContainer {
    public BlockQIODashboard() {
        super(Material.field_151573_f);
        func_149711_c(3.5F);
    }

    @Nonnull
    @Override
    public BlockStateContainer func_180661_e() {
        return new BlockStateQIOComponent(this);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        return 0;
    }

    @Nonnull
    @Override
    public IBlockState func_176203_a(int meta) {
        return func_176223_P();
    }

    @Nonnull
    @Override
    public IBlockState func_176221_a(@Nonnull IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity tile = MekanismUtils.getTileEntitySafe(world, pos);
        if (tile instanceof TileEntityBasicBlock basic && basic.facing != null) {
            state = state.func_177226_a(BlockStateFacing.facingProperty, basic.facing);
        }
        if (tile instanceof TileEntityBasicBlock basic) {
            state = state.func_177226_a(BlockStateQIOComponent.activeProperty, basic.isActive);
        }
        return state;
    }

    @Override
    public boolean hasTileEntity(IBlockState state) {
        return true;
    }

    @Override
    public TileEntity func_149915_a(World world, int meta) {
        // Creates no tile, unlike Mekanism, whose QIO dashboard block makes a dashboard tile; so
        // the lookup in func_176221_a finds no TileEntityBasicBlock here, and facing and active
        // keep their defaults.
        return null;
    }

    /** onBlockPlacedBy: the placing item puts the data it carries (owner, security, sustained data) back onto the tile. */
    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, net.minecraft.entity.EntityLivingBase placer, ItemStack stack) {
        mekanism.common.util.MekanismPlacementData.apply(world, pos, placer, stack);
    }

    @Nonnull
    @Override
    protected ItemStack getDropItem(@Nonnull IBlockState state, @Nonnull IBlockAccess world, @Nonnull BlockPos pos) {
        return new ItemStack(this);
    }
}
