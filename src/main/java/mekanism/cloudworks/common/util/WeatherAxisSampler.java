package mekanism.cloudworks.common.util;

import java.util.Objects;

import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.environment.WeatherAxes;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

/**
 * Resolves which weather-condition axis is satisfied at a player's position. A weather axis only
 * matches when the live world weather agrees AND the player stands in some biome bucket.
 * <p>
 * Reuses {@link BiomeAxisSampler} for the positional biome gate.
 */
public final class WeatherAxisSampler {

    private WeatherAxisSampler() {
    }

    public static EnvironmentAxis find(World world, EntityPlayer player) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(player, "player");
        // The bucket is only a gate: any bucket lets the weather check run, and which one it is
        // does not matter.
        EnvironmentAxis biome = BiomeAxisSampler.find(world, player);
        // Outside every bucket nothing matches, even while it is raining.
        if (biome == null) {
            return null;
        }
        // The first satisfied axis in WeatherAxes.all() order wins, so during a thunderstorm the
        // order of THUNDER and RAIN decides which is returned.
        for (EnvironmentAxis axis : WeatherAxes.all()) {
            if (matches(axis, world, player, biome)) {
                return axis;
            }
        }
        return null;
    }

    /**
     * A weather axis matches when it is a {@code WEATHER}-kind axis, a biome bucket is given, and
     * the live world weather reaches the axis: thunder checks thundering, rain checks raining. Any
     * other weather axis never matches.
     */
    public static boolean matches(EnvironmentAxis axis, World world, EntityPlayer player, EnvironmentAxis biome) {
        if (axis == null || axis.kind() != EnvironmentAxis.Kind.WEATHER || biome == null) {
            return false;
        }
        if (axis == WeatherAxes.THUNDER) {
            return world.func_72911_I();
        }
        if (axis == WeatherAxes.RAIN) {
            return world.func_72896_J();
        }
        return false;
    }
}
