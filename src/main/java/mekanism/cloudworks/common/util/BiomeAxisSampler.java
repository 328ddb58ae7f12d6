package mekanism.cloudworks.common.util;

import java.util.Objects;

import mekanism.cloudworks.api.environment.BiomeAxes;
import mekanism.cloudworks.api.environment.EnvironmentAxis;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;

/**
 * Resolves the biome bucket the player is standing in for a {@code BIOME}-kind cloud - i.e.
 * which of the registered {@link BiomeAxes} matches the player's block's biome.
 * <p>
 * Returns {@code null} when the biome has no matching bucket.
 */
public final class BiomeAxisSampler {

    private BiomeAxisSampler() {
    }

    public static EnvironmentAxis find(World world, EntityPlayer player) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(player, "player");
        BlockPos pos = player.func_180425_c();
        Biome biome = world.func_180494_b(pos);
        // A null biome is treated like an unmatched biome: no bucket.
        if (biome == null) {
            return null;
        }
        // The first match in BiomeAxes.all() order wins, so two axes sharing one biome resolve to
        // the earlier one.
        for (EnvironmentAxis axis : BiomeAxes.all()) {
            // Biomes are compared by identity, and axes without a fallback can never match.
            if (axis.fallback() != null && axis.fallback().biome() == biome) {
                return axis;
            }
        }
        return null;
    }
}
