// Stand-in for Minecraft 1.12.2's net.minecraft.entity.EntityLiving (outside code, served by no registry): only what the mod calls.
package net.minecraft.entity;

import net.minecraft.world.World;

/** A mob. */
public abstract class EntityLiving extends EntityLivingBase {
    public EntityLiving(World world) {
        super(world);
    }
}
