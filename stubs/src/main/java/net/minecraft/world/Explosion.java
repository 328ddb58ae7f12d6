// Stand-in for Minecraft 1.12.2's net.minecraft.world.Explosion (outside code, served by no registry): only what the mod calls.
package net.minecraft.world;

import net.minecraft.entity.Entity;
import net.minecraft.util.math.Vec3d;

/** Only passed to block hooks; holds where and how strong. */
public class Explosion {
    private final World world;
    private final Entity exploder;
    private final Vec3d position;
    private final float size;

    public Explosion(World world, Entity exploder, double x, double y, double z, float size, boolean flaming, boolean damagesTerrain) {
        this.world = world;
        this.exploder = exploder;
        this.position = new Vec3d(x, y, z);
        this.size = size;
    }

    public Vec3d getPosition() {
        return position;
    }

    public float getSize() {
        return size;
    }

    public Entity getExploder() {
        return exploder;
    }
}
