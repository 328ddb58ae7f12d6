/*
 * Extends the base port placement for team play: on the server, when a player places this input
 * port, its security owner becomes the player's team owner. A placed stack whose tag holds a
 * string "cwPortId" entry keeps whatever owner the base placement gave it.
 */
package mekanism.cloudworks.common.block;

import java.util.UUID;

import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.cloudworks.common.tile.TileEntityCloudInput;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.util.Constants;

/**
 * Shared-team variant of the content input port.
 */
public final class BlockCloudTeamInput extends BlockCloudInput {

    @Override
    public void func_180633_a(World world, BlockPos placedBlockPos, IBlockState installedState, EntityLivingBase entity, ItemStack itemstack) {
        // Base placement runs first, so the team owner is the last owner written.
        super.func_180633_a(world, placedBlockPos, installedState, entity, itemstack);
        // Placement on the client or by a non-player entity leaves ownership as the base set it.
        if (world.field_72995_K || !(entity instanceof EntityPlayer)) {
            return;
        }
        TileEntity tile = world.func_175625_s(placedBlockPos);
        if (!(tile instanceof TileEntityCloudInput)) {
            return;
        }
        TileEntityCloudInput port = (TileEntityCloudInput) tile;
        EntityPlayer player = (EntityPlayer) entity;
        // A null owner leaves the port's security untouched.
        UUID teamOwner = CloudworksTeamContext.owner(player);
        if (teamOwner != null && !(itemstack.func_77942_o() && itemstack.func_77978_p().func_150297_b("cwPortId", Constants.NBT.TAG_STRING))) {
            port.getSecurity().setOwnerUUID(teamOwner);
        }
    }
}
