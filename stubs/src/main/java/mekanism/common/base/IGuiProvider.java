// Stand-in for Mekanism 1.12.2's mekanism.common.base.IGuiProvider (outside code, served by no registry): only what the mod calls.
package mekanism.common.base;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Gives the screen (client) and container (server) of a GUI id. */
public interface IGuiProvider {
    Object getClientGui(int id, EntityPlayer player, World world, BlockPos pos);

    Container getServerGui(int id, EntityPlayer player, World world, BlockPos pos);
}
