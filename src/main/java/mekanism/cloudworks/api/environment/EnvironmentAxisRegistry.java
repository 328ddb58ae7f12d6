/*
 * Holds the combined read-only list of all built-in axes. The list is filled once when the class
 * first loads and can be rebuilt on demand by refresh(). Lookups scan that list linearly by id,
 * and a string variant turns parse failures into null.
 */
package mekanism.cloudworks.api.environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.ResourceLocation;

/** Read-only axis registry. */
public final class EnvironmentAxisRegistry {

    /**
     * Being volatile, this lets all() and the lookups see the list last published by refresh()
     * without locking. Readers get either the old list or the new one, never a half-filled one.
     */
    private static volatile List<EnvironmentAxis> ALL;

    static {
        refresh();
    }

    /** Rebuild the registry from the built-in axis lists. */
    public static synchronized void refresh() {
        // The concatenation order (dimension, biome, structure, weather) is the order all()
        // reports. The list is fully filled before it is published.
        List<EnvironmentAxis> axes = new java.util.ArrayList<EnvironmentAxis>();
        axes.addAll(DimensionAxes.all());
        axes.addAll(BiomeAxes.all());
        axes.addAll(StructureAxes.ALL);
        axes.addAll(WeatherAxes.ALL);
        ALL = Collections.unmodifiableList(axes);
    }

    private EnvironmentAxisRegistry() {
    }

    /** Every registered axis in stable registration order. */
    public static List<EnvironmentAxis> all() {
        return ALL;
    }

    public static EnvironmentAxis byId(ResourceLocation id) {
        // The first match wins. Null is returned when no axis has the id, including when the id is
        // null.
        for (EnvironmentAxis axis : ALL) {
            if (axis.id().equals(id)) {
                return axis;
            }
        }
        return null;
    }

    /** Returns null for null, empty or malformed ids. */
    public static EnvironmentAxis byIdString(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        try {
            // Any RuntimeException thrown while parsing the string becomes a null result instead
            // of propagating.
            return byId(new ResourceLocation(id));
        } catch (RuntimeException invalid) {
            return null;
        }
    }
}
