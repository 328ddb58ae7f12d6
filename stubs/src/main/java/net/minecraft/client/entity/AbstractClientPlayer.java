// Stand-in for Minecraft 1.12.2's net.minecraft.client.entity.AbstractClientPlayer (outside code, served by no
// registry): the client-side player base.
package net.minecraft.client.entity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public abstract class AbstractClientPlayer extends EntityPlayer {

    public AbstractClientPlayer(World world, String name) {
        super(world, name);
    }
}
