// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.network.IGuiHandler (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.network;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public interface IGuiHandler {
    /** The server element: a Container, or null. */
    @Nullable
    Object getServerGuiElement(int ID, EntityPlayer player, World world, int x, int y, int z);

    /** The client element: a GuiScreen, or null. */
    @Nullable
    Object getClientGuiElement(int ID, EntityPlayer player, World world, int x, int y, int z);
}
