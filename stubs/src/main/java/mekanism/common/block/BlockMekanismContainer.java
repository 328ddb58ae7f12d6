// Stand-in for Mekanism 1.12.2's mekanism.common.block.BlockMekanismContainer (outside code, served by no registry): only what the mod calls.
package mekanism.common.block;

import javax.annotation.Nonnull;

import net.minecraft.block.BlockContainer;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** A block with a tile whose drop is an item carrying the tile's data. */
public abstract class BlockMekanismContainer extends BlockContainer {
    protected BlockMekanismContainer(Material material) {
        super(material);
    }

    /** The item this block drops, with whatever the tile keeps on it. */
    @Nonnull
    protected abstract ItemStack getDropItem(@Nonnull IBlockState state, @Nonnull IBlockAccess world, @Nonnull BlockPos pos);

    public ItemStack getDismantleDrop(IBlockState state, IBlockAccess world, BlockPos pos) {
        return getDropItem(state, world, pos);
    }

    /** Harvesting drops the item with the tile's data instead of the plain block. */
    @Override
    public void func_180657_a(@Nonnull World world, EntityPlayer player, @Nonnull BlockPos pos, @Nonnull IBlockState state, TileEntity te, @Nonnull ItemStack stack) {
        if (!world.field_72995_K) {
            TileEntity current = world.func_175625_s(pos);
            ItemStack drop = current != null ? getDropItem(state, world, pos) : ItemStack.field_190927_a;
            if (!drop.func_190926_b()) {
                func_180635_a(world, pos, drop);
            }
        }
        // removedByPlayer kept the block for the harvest; it goes now.
        world.func_175698_g(pos);
    }

    /** The tile stays until harvest has read it; the block is removed after. */
    @Override
    public boolean removedByPlayer(@Nonnull IBlockState state, World world, @Nonnull BlockPos pos, @Nonnull EntityPlayer player, boolean willHarvest) {
        if (willHarvest) {
            return true;
        }
        return super.removedByPlayer(state, world, pos, player, willHarvest);
    }
}
