/*
 * Server-side GUI handler and proxy. getServerGui maps a GUI id to a container, building each one
 * from the tile entity at the given position or from the terminal held in the main hand. It
 * returns null when the tile is of the wrong type or an access check fails. isValidServerGui
 * checks only the id and tile type, not access. getClientGui returns no screen at this level.
 */
package mekanism.cloudworks.common;

import java.util.UUID;

import mekanism.cloudworks.common.content.CloudworksTerminalHost;
import mekanism.cloudworks.common.content.CloudworksTerminalItemHost;
import mekanism.cloudworks.common.inventory.ContainerCloudTeamJoin;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.inventory.container.ContainerCloudInputPort;
import mekanism.cloudworks.common.inventory.container.ContainerCloudOutputPort;
import mekanism.cloudworks.common.inventory.container.ContainerCloudworksTeamRecovery;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.cloudworks.common.tile.TileEntityCloudDashboard;
import mekanism.cloudworks.common.tile.TileEntityCloudInput;
import mekanism.cloudworks.common.tile.TileEntityCloudOutput;
import mekanism.cloudworks.common.tile.TileEntityCloudworksTeamRecovery;
import mekanism.common.base.IGuiProvider;
import mekanism.common.inventory.container.item.ItemStackSlotAccess;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.network.IGuiHandler;

public class CloudworksCommonProxy implements IGuiProvider, IGuiHandler {

    public void preInit() {
    }

    @Override
    public Object getClientGui(int id, EntityPlayer player, World world, BlockPos pos) {
        return null;
    }

    @Override
    public Container getServerGui(int id, EntityPlayer player, World world, BlockPos pos) {
        if (id == 0) {
            // The host is null when the main hand holds neither terminal item.
            return new ContainerCloudworks(player.field_71071_by, heldTerminalHost(player));
        }
        // When the tile has the wrong type, no later id matches either, so the method ends by
        // returning null.
        if (id == 1) {
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof TileEntityCloudInput) {
                TileEntityCloudInput input = (TileEntityCloudInput) tile;
                return new ContainerCloudInputPort(player.field_71071_by, input);
            }
        }
        if (id == 2) {
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof TileEntityCloudOutput) {
                TileEntityCloudOutput output = (TileEntityCloudOutput) tile;
                return new ContainerCloudOutputPort(player.field_71071_by, output);
            }
        }
        if (id == 5) {
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof TileEntityCloudworksTeamRecovery) {
                TileEntityCloudworksTeamRecovery recovery = (TileEntityCloudworksTeamRecovery) tile;
                return new ContainerCloudworksTeamRecovery(player.field_71071_by, recovery);
            }
        }
        if (id == 3) {
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof TileEntityCloudDashboard) {
                TileEntityCloudDashboard dashboard = (TileEntityCloudDashboard) tile;
                // Even with a dashboard tile present, the container is created only if the player
                // may open that dashboard.
                if (CloudworksEntry.canOpenDashboard(player, dashboard)) {
                    return new ContainerCloudworks(player.field_71071_by, dashboard);
                }
            }
        }
        if (id == 4) {
            // Requires the player to be in a team and to pass the access check for that team's
            // owner; otherwise no container is created.
            UUID teamOwner = CloudworksTeamContext.owner(player);
            if (teamOwner != null && CloudworksTeamContext.canAccess(player, teamOwner)) {
                return new ContainerCloudworks(player.field_71071_by, heldTerminalHost(player), teamOwner, true);
            }
            return null;
        }
        // The join screen is shown only to players without a team who hold the team terminal in
        // the main hand.
        if (id == 6
            && CloudworksTeamContext.owner(player) == null
            && player.func_184614_ca().func_77973_b() == CloudworksItems.TeamTerminal) {
            return new ContainerCloudTeamJoin(player.field_71071_by);
        }
        return null;
    }

    /**
     * Returns null unless the main hand holds a portable or team terminal. Otherwise the slot
     * access is bound to the main hand at the selected hotbar slot, so the host reads and writes
     * that exact stack.
     */
    public static CloudworksTerminalHost heldTerminalHost(EntityPlayer player) {
        ItemStack held = player.func_184614_ca();
        if (held.func_77973_b() != CloudworksItems.PortableTerminal && held.func_77973_b() != CloudworksItems.TeamTerminal) {
            return null;
        }
        ItemStackSlotAccess itemAccess = new ItemStackSlotAccess(
            player.field_71071_by, EnumHand.MAIN_HAND, player.field_71071_by.field_70461_c, held);
        return new CloudworksTerminalItemHost(player, itemAccess);
    }

    /**
     * Ids 0, 4 and 6 pass for any tile, including null; ids 1, 2, 3 and 5 need a tile of the
     * matching type.
     */
    public boolean isValidServerGui(int id, TileEntity tile) {
        return id == 0
            || id == 4
            || id == 6
            || id == 1 && tile instanceof TileEntityCloudInput
            || id == 2 && tile instanceof TileEntityCloudOutput
            || id == 5 && tile instanceof TileEntityCloudworksTeamRecovery
            || id == 3 && tile instanceof TileEntityCloudDashboard;
    }

    @Override
    public Object getServerGuiElement(int id, EntityPlayer player, World world, int x, int y, int z) {
        // FML passes block coordinates as separate ints, so they are packed into a BlockPos here.
        return getServerGui(id, player, world, new BlockPos(x, y, z));
    }

    @Override
    public Object getClientGuiElement(int id, EntityPlayer player, World world, int x, int y, int z) {
        return getClientGui(id, player, world, new BlockPos(x, y, z));
    }
}
