/*
 * Builds the client-side GUI for a numeric GUI id, opening terminal screens from the player's held
 * terminal and block screens from the tile entity at the given position. Ids 0 and 4 open the
 * cloud terminal, 6 the team join screen, 3 the dashboard, 1 and 2 the input and output ports, and
 * 5 team recovery; any other id, or a tile of the wrong type, yields null.
 */
package mekanism.cloudworks.client;

import mekanism.cloudworks.client.gui.GuiCloudInputPort;
import mekanism.cloudworks.client.gui.GuiCloudOutputPort;
import mekanism.cloudworks.client.gui.GuiCloudTeamJoin;
import mekanism.cloudworks.client.gui.GuiCloudworksCloud;
import mekanism.cloudworks.client.gui.GuiCloudworksTeamRecovery;
import mekanism.cloudworks.common.CloudworksCommonProxy;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.tile.TileEntityCloudDashboard;
import mekanism.cloudworks.common.tile.TileEntityCloudInput;
import mekanism.cloudworks.common.tile.TileEntityCloudOutput;
import mekanism.cloudworks.common.tile.TileEntityCloudworksTeamRecovery;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public class CloudworksClientProxy extends CloudworksCommonProxy {
    @Override
    public Object getClientGui(int id, EntityPlayer player, World world, BlockPos pos) {
        // Both terminal ids share one screen; the container receives true only for id 4, and its
        // host comes from the terminal the player holds, not from pos.
        if (id == 0 || id == 4) {
            return new GuiCloudworksCloud(new ContainerCloudworks(player.field_71071_by, CloudworksCommonProxy.heldTerminalHost(player), null, id == 4), player.field_71071_by);
        }
        if (id == 6) {
            return new GuiCloudTeamJoin(player.field_71071_by);
        }
        if (id == 3) {
            // Block screens check the tile type first, since the tile at pos may have been removed
            // or replaced before the GUI opens.
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof TileEntityCloudDashboard) {
                TileEntityCloudDashboard dashboard = (TileEntityCloudDashboard) tile;
                return new GuiCloudworksCloud(player.field_71071_by, dashboard);
            }
            return null;
        }
        if (id == 1) {
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof TileEntityCloudInput) {
                TileEntityCloudInput input = (TileEntityCloudInput) tile;
                return new GuiCloudInputPort(player, input);
            }
        }
        if (id == 2) {
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof TileEntityCloudOutput) {
                TileEntityCloudOutput output = (TileEntityCloudOutput) tile;
                return new GuiCloudOutputPort(player, output);
            }
        }
        if (id == 5) {
            TileEntity tile = world.func_175625_s(pos);
            if (tile instanceof TileEntityCloudworksTeamRecovery) {
                TileEntityCloudworksTeamRecovery recovery = (TileEntityCloudworksTeamRecovery) tile;
                return new GuiCloudworksTeamRecovery(player, recovery);
            }
        }
        // Reached for unknown ids and for ids 1, 2 and 5 when the tile is missing or of another
        // type.
        return null;
    }
}
