/*
 * Builds a fixed list of environment axes, one for each DimensionType value. The NETHER axis comes
 * first, carries an effect id and claims its dimension. Every other value gets an axis named from
 * its lowercased func_186065_b string. The list is computed once when the class loads and is never
 * rebuilt. byId and byType scan it in order and return null when nothing matches.
 */
package mekanism.cloudworks.api.environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.util.ResourceLocation;
import net.minecraft.world.DimensionType;

/**
 * One axis per {@link DimensionType}.
 *
 * <p>Axes are discovered from the live {@link DimensionType#values()} array rather than a
 * hardcoded set.</p>
 */
public final class DimensionAxes {

    public static final EnvironmentAxis NETHER = EnvironmentAxis.Builder
            .axis("nether_heat_source")
            .fallback(EnvironmentFallback.dimension(DimensionType.NETHER))
            .effectId("nether_heat_sources")
            .build();

    /**
     * Built at class load from whatever DimensionType.values() holds at that time; values added
     * later are not seen.
     */
    private static final List<EnvironmentAxis> ALL = discover();

    private DimensionAxes() {
    }

    private static List<EnvironmentAxis> discover() {
        List<EnvironmentAxis> result = new ArrayList<>();
        result.add(NETHER);
        Set<DimensionType> claimed = new HashSet<>();
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        claimed.add(DimensionType.NETHER);
        ids.add(NETHER.id());
        for (DimensionType dimension : DimensionType.values()) {
            // Stops the nether from getting a second, generic axis.
            if (claimed.contains(dimension)) {
                continue;
            }
            String path = dimension.func_186065_b().toLowerCase(Locale.ROOT);
            ResourceLocation id = new ResourceLocation("cloudworks", path);
            // If two dimensions lowercase to the same path, only the first one gets an axis.
            if (ids.add(id)) {
                result.add(EnvironmentAxis.Builder
                        .axis(path)
                        .fallback(EnvironmentFallback.dimension(dimension))
                        .build());
            }
        }
        return Collections.unmodifiableList(result);
    }

    public static List<EnvironmentAxis> all() {
        return ALL;
    }

    public static EnvironmentAxis byId(ResourceLocation id) {
        for (EnvironmentAxis axis : ALL) {
            if (axis.id().equals(id)) {
                return axis;
            }
        }
        return null;
    }

    public static EnvironmentAxis byType(DimensionType type) {
        if (type == null) {
            return null;
        }
        for (EnvironmentAxis axis : ALL) {
            // Compares dimensions by identity and skips axes that have no fallback.
            if (axis.fallback() != null && axis.fallback().dimension() == type) {
                return axis;
            }
        }
        return null;
    }
}
