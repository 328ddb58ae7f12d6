// Stand-in for Minecraft 1.12.2's net.minecraft.item.ItemBlock (outside code, served by no registry): only what the mod calls.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** The item form of a block; using it places the block. */
public class ItemBlock extends Item {
    protected final Block field_150939_a;

    public ItemBlock(Block block) {
        this.field_150939_a = block;
    }

    /** getBlock */
    public Block func_179223_d() {
        return field_150939_a;
    }

    @Override
    public String func_77667_c(ItemStack stack) {
        return field_150939_a.func_149739_a();
    }

    @Override
    public String func_77658_a() {
        return field_150939_a.func_149739_a();
    }

    /** onItemUse: places the block against the clicked side, then calls placeBlockAt. */
    @Override
    public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos pos, EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        ItemStack stack = player.func_184586_b(hand);
        if (stack.func_190926_b()) {
            return EnumActionResult.FAIL;
        }
        if (!world.func_180495_p(pos).func_177230_c().func_176200_f(world, pos)) {
            pos = pos.func_177972_a(facing);
        }
        // Unlike Minecraft's, there is no check that the player may edit the spot or that an
        // entity blocks it, and no place sound is played.
        if (!world.func_175623_d(pos) && !world.func_180495_p(pos).func_177230_c().func_176200_f(world, pos)) {
            return EnumActionResult.FAIL;
        }
        int meta = func_77647_b(stack.func_77960_j());
        IBlockState state = field_150939_a.getStateForPlacement(world, pos, facing, hitX, hitY, hitZ, meta, player, hand);
        if (placeBlockAt(stack, player, world, pos, facing, hitX, hitY, hitZ, state)) {
            if (!player.field_71075_bZ.field_75098_d) {
                stack.func_190918_g(1);
            }
        }
        return EnumActionResult.SUCCESS;
    }

    /** Forge: sets the block and runs onBlockPlacedBy. */
    public boolean placeBlockAt(ItemStack stack, EntityPlayer player, World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ, IBlockState newState) {
        if (!world.func_180501_a(pos, newState, 11)) {
            return false;
        }
        IBlockState state = world.func_180495_p(pos);
        // Minecraft's also copies a BlockEntityTag from the stack into the new tile entity here;
        // this stub does not.
        if (state.func_177230_c() == field_150939_a) {
            field_150939_a.func_180633_a(world, pos, state, player, stack);
        }
        return true;
    }
}
