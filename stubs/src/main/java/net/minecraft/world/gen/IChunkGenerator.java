// Stand-in for Minecraft 1.12.2's net.minecraft.world.gen.IChunkGenerator (outside code, served by no registry): only what the mod calls.
package net.minecraft.world.gen;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public interface IChunkGenerator {
    /** isInsideStructure */
    boolean func_193414_a(World world, String structureName, BlockPos pos);
}
