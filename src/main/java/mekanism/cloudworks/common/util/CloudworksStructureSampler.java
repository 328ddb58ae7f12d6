package mekanism.cloudworks.common.util;

import java.util.Set;

import mekanism.cloudworks.api.environment.EnvironmentAxis;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.gen.IChunkGenerator;

/**
 * Decides whether a {@code BlockPos} sits inside a piece of a registered CloudWorks
 * {@link EnvironmentAxis.Kind#STRUCTURE STRUCTURE-kind} axis. Asks the world's chunk
 * generator directly via {@code IChunkGenerator#func_193414_a(World, String, BlockPos)}.
 * <p>
 * Only {@code WorldServer} has access to the chunk generator; client-side calls always
 * return {@code false}.
 * <p>
 * Optional secondary gate: when an entry carries a non-null {@code structureBiomes}
 * allowlist, the block's biome must also be in the list.
 * <p>
 * Returns {@code false} for any non-STRUCTURE axis without throwing - lets callers run a
 * mixed-axis list through one code path.
 */
public final class CloudworksStructureSampler {

    private CloudworksStructureSampler() {
    }

    public static boolean inside(World world, BlockPos pos, EnvironmentAxis axis) {
        if (axis == null || axis.kind() != EnvironmentAxis.Kind.STRUCTURE) {
            return false;
        }
        String structureName = axis.structureName();
        if (structureName == null || !(world instanceof WorldServer)) {
            return false;
        }
        // The generator comes from the server chunk provider; a null generator counts as outside.
        IChunkGenerator gen = ((WorldServer) world).func_72863_F().field_186029_c;
        if (gen == null || !gen.func_193414_a(world, structureName, pos)) {
            return false;
        }
        // The allowlist is consulted only after the structure test passes. A null set accepts any
        // biome, while an empty set rejects every position.
        Set<Biome> allowed = axis.structureBiomes();
        if (allowed == null) {
            return true;
        }
        // The biome is looked up at the same pos the structure test used.
        return allowed.contains(world.func_180494_b(pos));
    }
}
