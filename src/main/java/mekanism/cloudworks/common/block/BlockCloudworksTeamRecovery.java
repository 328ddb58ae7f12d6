/*
 * Implements a container block whose facing lives in a TileEntityCloudworksTeamRecovery created
 * for each block, not in metadata. On placement it picks a horizontal facing from the placer's
 * angle and applies placement data. On interaction it either uses a wrench to dismantle or turn
 * the block, or opens a GUI, and the tile's canPlayerAccess gates each path. The block's removal
 * paths pass through the static prepareRemoval helper, and drops copy the tile's security settings
 * and sustained data onto the item.
 */
package mekanism.cloudworks.common.block;

import javax.annotation.Nonnull;

import mekanism.api.IMekWrench;
import mekanism.cloudworks.common.Cloudworks;
import mekanism.cloudworks.common.tile.TileEntityCloudworksTeamRecovery;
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

public final class BlockCloudworksTeamRecovery extends BlockMekanismContainer {

	/**
	 * Passes the material to the superclass, then sets two numeric block properties, the
	 * Cloudworks creative tab and the "team_cloudworks_recovery" name key.
	 */
	public BlockCloudworksTeamRecovery() {
		super(Material.field_151573_f);
		func_149711_c(3.5F);
		func_149752_b(16F);
		func_149647_a(Cloudworks.tabCloudworks);
		func_149663_c("team_cloudworks_recovery");
	}

	@Nonnull
	@Override
	public BlockStateContainer func_180661_e() {
		return new BlockStateFacing(this);
	}

	/**
	 * Every state maps to 0, and func_176203_a maps any value back to the default state, so
	 * metadata keeps no facing.
	 */
	@Override
	public int func_176201_c(IBlockState state) {
		return 0;
	}

	@Nonnull
	@Deprecated
	@Override
	public IBlockState func_176203_a(int meta) {
		return func_176223_P();
	}

	/**
	 * Rebuilds the facing property from the tile on each lookup, since metadata does not hold it;
	 * a missing tile or a null facing leaves the state unchanged.
	 */
	@Nonnull
	@Deprecated
	@Override
	public IBlockState func_176221_a(@Nonnull IBlockState state, IBlockAccess world, BlockPos pos) {
		TileEntity tile = MekanismUtils.getTileEntitySafe(world, pos);
		if (tile instanceof TileEntityBasicBlock) {
			TileEntityBasicBlock basicTile = (TileEntityBasicBlock) tile;
			if (basicTile.facing != null) {
				return state.func_177226_a(BlockStateFacing.facingProperty, basicTile.facing);
			}
		}
		return state;
	}

	@Deprecated
	@Override
	public void func_189540_a(IBlockState state, World world, BlockPos pos, Block neighborBlock, BlockPos neighborPos) {
		// Forwards neighbour changes to the tile only when world.field_72995_K is false.
		if (!world.field_72995_K) {
			TileEntity tile = world.func_175625_s(pos);
			if (tile instanceof TileEntityBasicBlock) {
				TileEntityBasicBlock tileEntity = (TileEntityBasicBlock) tile;
				tileEntity.onNeighborChange(neighborBlock);
			}
		}
	}

	@Override
	public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
		TileEntity tile = world.func_175625_s(pos);
		if (tile instanceof TileEntityBasicBlock) {
			TileEntityBasicBlock tileEntity = (TileEntityBasicBlock) tile;

			// SOUTH is the fallback when there is no placer.
			EnumFacing side = EnumFacing.SOUTH;

			if (placer != null) {
				// Treats field_70177_z as degrees and splits it into quarter turns. For example,
				// 90 gives 1.0 + 0.5 = 1.5, which floors to 1 (EAST). For -90, -1.0 + 0.5 = -0.5
				// floors to -1, and -1 & 3 = 3 (WEST). The & 3 keeps negative and large angles in
				// the range 0 to 3.
				switch (MathHelper.func_76128_c((placer.field_70177_z * 4F) / 360F + 0.5D) & 3) {
					case 0:
						side = EnumFacing.NORTH;
						break;
					case 1:
						side = EnumFacing.EAST;
						break;
					case 2:
						side = EnumFacing.SOUTH;
						break;
					case 3:
						side = EnumFacing.WEST;
						break;
				}
			}

			tileEntity.setFacing(side);
			// Records whether func_175687_A reports a value above zero at pos at the moment of
			// placement.
			tileEntity.redstone = world.func_175687_A(pos) > 0;

			MekanismPlacementData.apply(world, pos, placer, stack);
		}
	}

	/**
	 * Gives 0 for any player the tile refuses, and also when the tile at pos is not a
	 * TileEntityCloudworksTeamRecovery.
	 */
	@Deprecated
	@Override
	public float func_180647_a(IBlockState state, EntityPlayer player, World world, BlockPos pos) {
		return canAccess(player, world.func_175625_s(pos)) ? super.func_180647_a(state, player, world, pos) : 0.0F;
	}

	@Override
	public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ) {
		// When world.field_72995_K is set, the call reports handled and does nothing more.
		if (world.field_72995_K) {
			return true;
		}

		TileEntity tile = world.func_175625_s(pos);
		if (tile instanceof TileEntityCloudworksTeamRecovery) {
			TileEntityCloudworksTeamRecovery tileEntity = (TileEntityCloudworksTeamRecovery) tile;

			ItemStack stack = player.func_184586_b(hand);

			if (!stack.func_190926_b()) {

				IMekWrench wrenchHandler = Wrenches.getHandler(stack);
				if (wrenchHandler != null) {

					RayTraceResult raytrace = new RayTraceResult(new Vec3d(hitX, hitY, hitZ), side, pos);
					// If the held item has a wrench handler but canUseWrench refuses, control
					// falls through to the GUI path below, as it does for any other item.
					if (wrenchHandler.canUseWrench(player, hand, stack, raytrace)) {
						if (!tileEntity.canPlayerAccess(player)) {
							SecurityUtils.displayNoAccess(player);
							return true;
						}

						wrenchHandler.wrenchUsed(player, hand, stack, raytrace);

						// The tile is prepared for removal before MekanismUtils.dismantleBlock
						// takes the block away.
						if (player.func_70093_af()) {
							prepareRemoval(world, pos);
							MekanismUtils.dismantleBlock(this, state, world, pos);
						} else {
							// Without func_70093_af, the wrench turns the facing using the clicked
							// side's axis and then calls func_175685_c at pos.
							tileEntity.setFacing(tileEntity.facing.func_176732_a(side.func_176740_k()));
							world.func_175685_c(pos, this, true);
						}
						return true;
					}
				}
			}

			// Returning false here leaves the click unhandled when func_70093_af is true and no
			// wrench action took place.
			if (player.func_70093_af()) {
				return false;
			}

			if (!tileEntity.canPlayerAccess(player)) {
				SecurityUtils.displayNoAccess(player);
				return true;
			}

			// Opens GUI id 5 of the Cloudworks instance at the block's coordinates, only after the
			// access check above.
			player.openGui(Cloudworks.instance, 5, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
			return true;
		}
		return false;
	}

	private boolean canAccess(EntityPlayer player, TileEntity tile) {
		if (tile instanceof TileEntityCloudworksTeamRecovery) {
			TileEntityCloudworksTeamRecovery basicTile = (TileEntityCloudworksTeamRecovery) tile;
			if (basicTile.canPlayerAccess(player)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prepares the tile before the superclass handles harvesting. Together with the !willHarvest
	 * check in removedByPlayer, this covers both the harvest and the no-harvest cases.
	 */
	@Override
	public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state, TileEntity tile, ItemStack stack) {
		prepareRemoval(world, pos);
		super.func_180657_a(world, player, pos, state, tile, stack);
	}

	@Override
	public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean willHarvest) {
		if (!willHarvest) {
			prepareRemoval(world, pos);
		}
		return super.removedByPlayer(state, world, pos, player, willHarvest);
	}

	@Override
	public void func_180663_b(World world, BlockPos pos, IBlockState state) {
		prepareRemoval(world, pos);
		super.func_180663_b(world, pos, state);
	}

	/**
	 * Does nothing when world.field_72995_K is set or when the tile is of another type.
	 */
	private static void prepareRemoval(World world, BlockPos pos) {
		if (!world.field_72995_K) {
			TileEntity tile = world.func_175625_s(pos);
			if (tile instanceof TileEntityCloudworksTeamRecovery) {
				TileEntityCloudworksTeamRecovery tileEntity = (TileEntityCloudworksTeamRecovery) tile;
				tileEntity.prepareRemoval();
			}
		}
	}

	@Deprecated
	@Override
	public boolean func_149662_c(IBlockState state) {
		return false;
	}

	@Nonnull
	@Override
	protected ItemStack getDropItem(@Nonnull IBlockState state, @Nonnull IBlockAccess world, @Nonnull BlockPos pos) {
		// A plain stack of this block, to which the tile's data is added below. With no
		// TileEntityBasicBlock at pos, it is returned as is.
		ItemStack itemStack = new ItemStack(this);

		TileEntity tile = world.func_175625_s(pos);
		if (tile instanceof TileEntityBasicBlock) {
			TileEntityBasicBlock basicTile = (TileEntityBasicBlock) tile;
			if (basicTile instanceof ISecurityTile) {
				ISecurityTile securityTile = (ISecurityTile) basicTile;
				Item item = itemStack.func_77973_b();
				if (item instanceof ISecurityItem) {
					ISecurityItem securityItem = (ISecurityItem) item;
					// Owner UUID and mode are copied only when the item already reports security
					// for this stack.
					if (securityItem.hasSecurity(itemStack)) {
						securityItem.setOwnerUUID(itemStack, securityTile.getSecurity().getOwnerUUID());
						securityItem.setSecurity(itemStack, securityTile.getSecurity().getMode());
					}
				}
			}
			if (basicTile instanceof ISustainedData) {
				ISustainedData data = (ISustainedData) basicTile;
				data.writeSustainedData(itemStack);
			}
		}

		return itemStack;
	}

	@Override
	public float getExplosionResistance(World world, BlockPos pos, Entity exploder, Explosion explosion) {
		return super.getExplosionResistance(world, pos, exploder, explosion);
	}

	@Override
	public EnumFacing[] getValidRotations(World world, BlockPos pos) {
		// Indexed by EnumFacing ordinal. Directions the tile rejects through canSetFacing stay
		// null, and if no TileEntityBasicBlock exists all six entries are null.
		EnumFacing[] valid = new EnumFacing[6];
		TileEntity tile = world.func_175625_s(pos);
		if (tile instanceof TileEntityBasicBlock) {
			TileEntityBasicBlock tileEntity = (TileEntityBasicBlock) tile;
			for (EnumFacing dir : EnumFacing.field_82609_l) {
				if (tileEntity.canSetFacing(dir)) {
					valid[dir.ordinal()] = dir;
				}
			}
		}
		return valid;
	}

	@Override
	public boolean rotateBlock(World world, BlockPos pos, EnumFacing axis) {
		TileEntity tile = world.func_175625_s(pos);
		if (tile instanceof TileEntityBasicBlock) {
			TileEntityBasicBlock tileEntity = (TileEntityBasicBlock) tile;
			if (tileEntity.canSetFacing(axis)) {
				tileEntity.setFacing(axis);
				return true;
			}
		}
		return false;
	}

	@Nonnull
	@Override
	@Deprecated
	public EnumBlockRenderType func_149645_b(IBlockState state) {
		return EnumBlockRenderType.MODEL;
	}

	@Override
	public TileEntity func_149915_a(World world, int metadata) {
		return new TileEntityCloudworksTeamRecovery();
	}
}
