/*
 * Carries the vanilla data that a non-weather axis falls back to, tagged with the axis kind it
 * implies. The three static factories are the only way to create one. A DIMENSION fallback
 * therefore always has a dimension and no biome, a BIOME fallback the reverse, and a STRUCTURE
 * fallback neither. No factory yields WEATHER.
 */
package mekanism.cloudworks.api.environment;

import java.util.Objects;

import net.minecraft.world.DimensionType;
import net.minecraft.world.biome.Biome;

/** Immutable vanilla/structure fallback data required by non-weather axes. */
public final class EnvironmentFallback {
    private final EnvironmentAxis.Kind kind;
    private final DimensionType dimension;
    private final Biome biome;

    private EnvironmentFallback(EnvironmentAxis.Kind kind, DimensionType dimension, Biome biome) {
        this.kind = Objects.requireNonNull(kind, "kind");
        this.dimension = dimension;
        this.biome = biome;
    }

    public static EnvironmentFallback dimension(DimensionType dimension) {
        return new EnvironmentFallback(EnvironmentAxis.Kind.DIMENSION, Objects.requireNonNull(dimension, "dimension"), null);
    }

    public static EnvironmentFallback biome(Biome biome) {
        return new EnvironmentFallback(EnvironmentAxis.Kind.BIOME, null, Objects.requireNonNull(biome, "biome"));
    }

    public static EnvironmentFallback structure() {
        return new EnvironmentFallback(EnvironmentAxis.Kind.STRUCTURE, null, null);
    }

    public EnvironmentAxis.Kind kind() { return kind; }
    public DimensionType dimension() { return dimension; }
    public Biome biome() { return biome; }
}
