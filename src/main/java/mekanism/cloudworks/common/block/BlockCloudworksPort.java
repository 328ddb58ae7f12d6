/*
 * Common block behaviour for Cloudworks ports, whose facing lives in the tile entity rather than
 * in block metadata. Placement sets facing from the placer's yaw and the redstone flag from
 * current power; a right-click either applies a wrench (rotate, or dismantle when sneaking) or
 * opens the GUI chosen by the subclass through getGuiID. All access decisions go through
 * canAccess, which sends team recovery tiles and team ports to their own check and everything else
 * to SecurityUtils. Every removal path calls prepareRemoval on the port tile before the block
 * goes, and drops carry the tile's security and sustained data.
 */
package mekanism.cloudworks.common.block;

import javax.annotation.Nonnull;

import mekanism.api.IMekWrench;
import mekanism.cloudworks.common.Cloudworks;
import mekanism.cloudworks.common.tile.TileEntityCloudworksTeamRecovery;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import mekanism.common.base.ISustainedData;
import mekanism.common.block.BlockMekanismContainer;
import mekanism.common.block.states.BlockStateFacing;
import mekanism.common.integration.wrenches.Wrenches;
import mekanism.common.security.ISecurityItem;
import mekanism.common.security.ISecurityTile;
import mekanism.common.tile.prefab.TileEntityBasicBlock;
import mekanism.common.util.MekanismPlacementData;
import mekanism.common.util.MekanismUtils;
import mekanism.common.util.SecurityUtils;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.Explosion;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public abstract class BlockCloudworksPort extends BlockMekanismContainer {

    protected BlockCloudworksPort() {
        // Hardness and blast resistance are fixed here; getExplosionResistance further down
        // returns the inherited value unchanged.
        super(Material.field_151573_f);
        func_149711_c(3.5F);
        func_149752_b(16.0F);
        func_149647_a(Cloudworks.tabCloudworks);
    }

    @Nonnull
    @Override
    public BlockStateContainer func_180661_e() {
        // The facing property is never stored in metadata; getActualState fills it from the tile
        // each time the state is read.
        return new BlockStateFacing(this);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // Metadata is always 0 because facing is kept in the tile, so every meta value maps back
        // to the default state below.
        return 0;
    }

    @Nonnull
    @Override
    @Deprecated
    public IBlockState func_176203_a(int meta) {
        return func_176223_P();
    }

    @Nonnull
    @Override
    @Deprecated
    public IBlockState func_176221_a(@Nonnull IBlockState state, IBlockAccess worldIn, BlockPos pos) {
        // With no basic tile, or a tile whose facing is null, the state keeps its default facing.
        TileEntity tile = MekanismUtils.getTileEntitySafe(worldIn, pos);
        if (tile instanceof TileEntityBasicBlock) {
            TileEntityBasicBlock basicTile = (TileEntityBasicBlock) tile;
            if (basicTile.facing != null) {
                state = state.func_177226_a(BlockStateFacing.facingProperty, basicTile.facing);
            }
        }
        return state;
    }

    @Override
    @Deprecated
    public void func_189540_a(IBlockState state, World worldIn, BlockPos pos, Block blockIn, BlockPos fromPos) {
        // Neighbour changes reach the tile only on the server.
        if (!worldIn.field_72995_K) {
            TileEntity tileEntity = worldIn.func_175625_s(pos);
            if (tileEntity instanceof TileEntityBasicBlock) {
                ((TileEntityBasicBlock) tileEntity).onNeighborChange(blockIn);
            }
        }
    }

    @Override
    public void func_180633_a(World world, BlockPos placedBlockPos, IBlockState stateInTheWorld, EntityLivingBase placedBy, ItemStack itemStack) {
        TileEntity tile = world.func_175625_s(placedBlockPos);
        if (tile instanceof TileEntityBasicBlock) {
            TileEntityBasicBlock basicTile = (TileEntityBasicBlock) tile;
            // SOUTH is used when there is no placer entity.
            EnumFacing placedFacing = EnumFacing.SOUTH;
            if (placedBy != null) {
                // Yaw is scaled to quarter turns, rounded, and masked to 0..3; for example yaw 90
                // gives 1.0 + 0.5 = 1.5, floor 1, so EAST, and yaw -90 gives -0.5, floor -1, and
                // -1 & 3 = 3, so WEST.
                int angle = MathHelper.func_76128_c((placedBy.field_70177_z * 4F / 360F) + 0.5D) & 3;
                switch (angle) {
                    case 0:
                        placedFacing = EnumFacing.NORTH;
                        break;
                    case 1:
                        placedFacing = EnumFacing.EAST;
                        break;
                    case 2:
                        placedFacing = EnumFacing.SOUTH;
                        break;
                    case 3:
                        placedFacing = EnumFacing.WEST;
                        break;
                }
            }
            basicTile.setFacing(placedFacing);
            // Seeds the redstone flag from the power present at placement, so the tile starts with
            // the real signal state.
            basicTile.redstone = world.func_175687_A(placedBlockPos) > 0;
            MekanismPlacementData.apply(world, placedBlockPos, placedBy, itemStack);
        }
    }

    @Override
    @Deprecated
    public float func_180647_a(IBlockState state, @Nonnull EntityPlayer player, @Nonnull World world, @Nonnull BlockPos pos) {
        // Players without access get zero break progress, so mining the block never advances for
        // them.
        return canAccess(player, world.func_175625_s(pos)) ? super.func_180647_a(state, player, world, pos) : 0;
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ) {
        // The client reports the click as handled; all checks and actions run on the server.
        if (world.field_72995_K) {
            return true;
        }
        TileEntity tileEntity = world.func_175625_s(pos);
        if (!(tileEntity instanceof TileEntityBasicBlock)) {
            return false;
        }
        TileEntityBasicBlock basicTile = (TileEntityBasicBlock) tileEntity;
        ItemStack stack = player.func_184586_b(hand);
        if (!stack.func_190926_b()) {
            IMekWrench wrenchHandler = Wrenches.getHandler(stack);
            if (wrenchHandler != null) {
                RayTraceResult rayTrace = new RayTraceResult(new Vec3d(hitX, hitY, hitZ), side, pos);
                if (wrenchHandler.canUseWrench(player, hand, stack, rayTrace)) {
                    // Access is checked only once the item is confirmed as a usable wrench, so
                    // other held items fall through to the GUI path below.
                    if (!canAccess(player, basicTile)) {
                        SecurityUtils.displayNoAccess(player);
                        return true;
                    }
                    wrenchHandler.wrenchUsed(player, hand, stack, rayTrace);
                    if (player.func_70093_af()) {
                        // prepareRemoval runs before dismantling so the tile can act while it
                        // still exists.
                        prepareRemoval(world, pos);
                        MekanismUtils.dismantleBlock(this, state, world, pos);
                    } else {
                        // Rotates the current facing around the axis of the clicked side, then
                        // notifies neighbours of the change.
                        basicTile.setFacing(basicTile.facing.func_176732_a(side.func_176740_k()));
                        world.func_175685_c(pos, this, true);
                    }
                    return true;
                }
            }
        }
        if (player.func_70093_af()) {
            // Sneaking without a wrench returns false, leaving the click unhandled by this block.
            return false;
        }
        if (!canAccess(player, basicTile)) {
            SecurityUtils.displayNoAccess(player);
            return true;
        }
        // The GUI id comes from the subclass; the block position is passed as the GUI coordinates.
        player.openGui(Cloudworks.instance, getGuiID(), world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        return true;
    }

    protected abstract int getGuiID();

    /**
     * Order matters: recovery tiles use their own check first, then team ports; any other tile,
     * including a non-team port, is judged by SecurityUtils.
     */
    protected boolean canAccess(EntityPlayer player, TileEntity tile) {
        if (tile instanceof TileEntityCloudworksTeamRecovery) {
            return ((TileEntityCloudworksTeamRecovery) tile).canPlayerAccess(player);
        }
        if (tile instanceof TileEntityCloudworksPort && ((TileEntityCloudworksPort) tile).isTeamPort()) {
            return ((TileEntityCloudworksPort) tile).canPlayerAccess(player);
        }
        return SecurityUtils.canAccess(player, tile);
    }

    @Override
    public void func_180657_a(@Nonnull World world, EntityPlayer player, @Nonnull BlockPos pos, @Nonnull IBlockState state, TileEntity te, @Nonnull ItemStack stack) {
        // Harvesting prepares the tile before the inherited code handles drops.
        prepareRemoval(world, pos);
        super.func_180657_a(world, player, pos, state, te, stack);
    }

    @Override
    public boolean removedByPlayer(@Nonnull IBlockState state, World world, @Nonnull BlockPos pos, @Nonnull EntityPlayer player, boolean willHarvest) {
        // When willHarvest is true, preparation is left to harvestBlock, which runs on that path;
        // without harvesting it happens here.
        if (!willHarvest) {
            prepareRemoval(world, pos);
        }
        return super.removedByPlayer(state, world, pos, player, willHarvest);
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        // breakBlock also covers removals that bypass the player paths, so one removal can reach
        // the tile's prepareRemoval more than once.
        prepareRemoval(world, pos);
        super.func_180663_b(world, pos, state);
    }

    private static void prepareRemoval(World world, BlockPos pos) {
        // Runs only on the server and only for port tiles; other tiles are ignored.
        if (!world.field_72995_K) {
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof TileEntityCloudworksPort) {
                ((TileEntityCloudworksPort) tile).prepareRemoval();
            }
        }
    }

    @Override
    @Deprecated
    public boolean func_149662_c(IBlockState state) {
        // Not an opaque cube, so adjacent faces are still rendered.
        return false;
    }

    @Nonnull
    @Override
    @Deprecated
    public EnumBlockRenderType func_149645_b(IBlockState state) {
        return EnumBlockRenderType.MODEL;
    }

    @Nonnull
    @Override
    protected ItemStack getDropItem(@Nonnull IBlockState state, @Nonnull IBlockAccess world, @Nonnull BlockPos pos) {
        // A fresh stack for this block gets an empty tag if it has none, so the writers below have
        // a compound to fill.
        ItemStack itemStack = new ItemStack(this);
        if (itemStack.func_77978_p() == null) {
            itemStack.func_77982_d(new NBTTagCompound());
        }
        TileEntity tileEntity = world.func_175625_s(pos);
        if (tileEntity instanceof TileEntityBasicBlock) {
            TileEntityBasicBlock basicTile = (TileEntityBasicBlock) tileEntity;
            if (basicTile instanceof ISecurityTile) {
                ISecurityTile security = (ISecurityTile) basicTile;
                Item item = itemStack.func_77973_b();
                if (item instanceof ISecurityItem) {
                    ISecurityItem securityItem = (ISecurityItem) item;
                    // Owner and security mode are copied only when the item reports that the stack
                    // supports security.
                    if (securityItem.hasSecurity(itemStack)) {
                        securityItem.setOwnerUUID(itemStack, security.getSecurity().getOwnerUUID());
                        securityItem.setSecurity(itemStack, security.getSecurity().getMode());
                    }
                }
            }
            // Tiles with sustained data write it into the dropped stack so it can come back on
            // placement.
            if (basicTile instanceof ISustainedData) {
                ((ISustainedData) basicTile).writeSustainedData(itemStack);
            }
        }
        return itemStack;
    }

    @Override
    public float getExplosionResistance(World world, BlockPos pos, Entity exploder, Explosion explosion) {
        return super.getExplosionResistance(world, pos, exploder, explosion);
    }

    @Override
    public EnumFacing[] getValidRotations(World world, @Nonnull BlockPos pos) {
        // Slots are indexed by facing ordinal; a facing the tile refuses stays null, and with no
        // basic tile all six slots are null.
        EnumFacing[] ret = new EnumFacing[6];
        TileEntity tile = world.func_175625_s(pos);
        if (tile instanceof TileEntityBasicBlock) {
            for (EnumFacing dir : EnumFacing.field_82609_l) {
                if (((TileEntityBasicBlock) tile).canSetFacing(dir)) {
                    ret[dir.ordinal()] = dir;
                }
            }
        }
        return ret;
    }

    @Override
    public boolean rotateBlock(World world, @Nonnull BlockPos pos, @Nonnull EnumFacing axis) {
        TileEntity tile = world.func_175625_s(pos);
        if (tile instanceof TileEntityBasicBlock) {
            // The given axis becomes the new facing directly, unlike the wrench path, which
            // rotates around an axis.
            if (((TileEntityBasicBlock) tile).canSetFacing(axis)) {
                ((TileEntityBasicBlock) tile).setFacing(axis);
                return true;
            }
        }
        return false;
    }
}
