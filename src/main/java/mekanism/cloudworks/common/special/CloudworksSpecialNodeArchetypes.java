/*
 * Keeps one static, insertion-ordered registry of special-node archetypes, keyed by the string
 * form of each archetype's ResourceLocation id. The static initializer seeds the
 * infinite-resources source and one environment source for each axis from EnvironmentAxisRegistry.
 * freezeAndRegister then drains externally registered types from CloudworksAPI into the same map,
 * rejects duplicate ids, re-adds any missing built-ins, and restores the previous contents if
 * anything throws. get, require, known, values and infiniteResources all read that shared map, so
 * they see external types only after freezeAndRegister has succeeded.
 */
package mekanism.cloudworks.common.special;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.environment.BiomeAxes;
import mekanism.cloudworks.api.environment.DimensionAxes;
import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.environment.EnvironmentAxisRegistry;
import mekanism.cloudworks.api.environment.WeatherAxes;
import mekanism.cloudworks.api.node.CloudworksSpecialNodeType;

import net.minecraft.util.ResourceLocation;

/**
 * The set of available special-node archetypes.
 */
public final class CloudworksSpecialNodeArchetypes {
    public static final ResourceLocation INFINITE_RESOURCES =
          new ResourceLocation("cloudworks", "infinite_resources");
    /**
     * Environment archetype ids reuse the axis ids, so when these axes are listed by
     * EnvironmentAxisRegistry.all() their archetypes sit under exactly these keys.
     */
    public static final ResourceLocation NETHER_HEAT_SOURCE = DimensionAxes.NETHER.id();
    public static final ResourceLocation OCEAN_ENVIRONMENT = BiomeAxes.OCEAN.id();
    public static final ResourceLocation FOREST_ENVIRONMENT = BiomeAxes.FOREST.id();
    public static final ResourceLocation RAIN_ENVIRONMENT = WeatherAxes.RAIN.id();
    public static final ResourceLocation THUNDER_ENVIRONMENT = WeatherAxes.THUNDER.id();

    /**
     * Builds a SOURCE archetype with an empty port list and a validator that throws unless
     * func_82582_d() is true for the given config.
     */
    private static CloudworksSpecialNodeArchetype environment(ResourceLocation id, String translationKey) {
        return new CloudworksSpecialNodeArchetype(id, translationKey,
              CloudworksSpecialNodeArchetype.Kind.SOURCE,
              Collections.emptyList(), config -> {
            if (!config.func_82582_d()) {
                throw new IllegalArgumentException("Environment sources have no editable parameters");
            }
        }, false);
    }

    /**
     * Keys are ResourceLocation.toString() values; LinkedHashMap keeps registration order, which
     * values() hands back.
     */
    private static final Map<String, CloudworksSpecialNodeArchetype> TYPES = new LinkedHashMap<>();

    static {
        // Inserted before the axis entries so it comes first in iteration order.
        TYPES.put(INFINITE_RESOURCES.toString(), new CloudworksSpecialNodeArchetype(INFINITE_RESOURCES,
              "cloudworks.special.infinite_resources", CloudworksSpecialNodeArchetype.Kind.SOURCE));
        seedBuiltIns(TYPES);
    }

    private static void seedBuiltIns(Map<String, CloudworksSpecialNodeArchetype> types) {
        // put overwrites, so a later axis with the same id replaces an earlier one; an axis whose
        // func_110623_a() is "ocean" gets the key "cloudworks.special.ocean".
        for (EnvironmentAxis axis : EnvironmentAxisRegistry.all()) {
            types.put(axis.id().toString(), environment(axis.id(),
                  "cloudworks.special." + axis.id().func_110623_a()));
        }
    }

    private CloudworksSpecialNodeArchetypes() {
    }

    /** Freeze external special-node registration and build the authoritative type registry. */
    public static void freezeAndRegister() {
        // Copy taken before the drain so a failure part-way through can restore the exact prior
        // map, order included.
        Map<String, CloudworksSpecialNodeArchetype> checkpoint = new LinkedHashMap<>(TYPES);
        try {
            // Each drained type is converted: SOURCE stays SOURCE and every other kind becomes
            // SINK, and ports are passed as null unless the type declares explicit ports.
            CloudworksAPI.freezeAndDrainSpecialNodes(type -> {
                CloudworksSpecialNodeArchetype converted = new CloudworksSpecialNodeArchetype(type.id(),
                      type.translationKey(),
                      type.kind() == CloudworksSpecialNodeType.Kind.SOURCE
                            ? CloudworksSpecialNodeArchetype.Kind.SOURCE
                            : CloudworksSpecialNodeArchetype.Kind.SINK,
                      type.explicitPorts() ? type.ports() : null,
                      type.configValidator(), type.requiresResourceSelection(), type.module());
                // Built-ins are already in the map, so an external type reusing a built-in id also
                // fails here and triggers the rollback.
                if (TYPES.containsKey(converted.idString())) {
                    throw new IllegalArgumentException("Duplicate special node: " + converted.idString());
                }
                TYPES.put(converted.idString(), converted);
            });
            // Built-ins are re-added only where their key is missing, so an entry already stored
            // under that key is kept as it is.
            TYPES.putIfAbsent(INFINITE_RESOURCES.toString(),
                  new CloudworksSpecialNodeArchetype(INFINITE_RESOURCES,
                        "cloudworks.special.infinite_resources",
                        CloudworksSpecialNodeArchetype.Kind.SOURCE));
            for (EnvironmentAxis axis : EnvironmentAxisRegistry.all()) {
                TYPES.putIfAbsent(axis.id().toString(),
                      environment(axis.id(), "cloudworks.special." + axis.id().func_110623_a()));
            }
        } catch (RuntimeException failure) {
            // Clearing before putAll restores the checkpoint's contents and order exactly; the
            // original exception is then rethrown unchanged.
            TYPES.clear();
            TYPES.putAll(checkpoint);
            throw failure;
        }
    }

    public static CloudworksSpecialNodeArchetype get(String id) {
        // A null id returns null instead of being passed to the map.
        return id == null ? null : TYPES.get(id);
    }

    /**
     * @throws IllegalArgumentException if no archetype is registered for {@code id}.
     */
    public static CloudworksSpecialNodeArchetype require(String id) {
        // Unknown and null ids both end up here as IllegalArgumentException.
        CloudworksSpecialNodeArchetype result = get(id);
        if (result == null) {
            throw new IllegalArgumentException("Unknown special node: " + id);
        }
        return result;
    }

    public static boolean known(String id) {
        return get(id) != null;
    }

    public static List<CloudworksSpecialNodeArchetype> values() {
        // Returns a copy, so callers can change the list without touching the registry.
        return new ArrayList<>(TYPES.values());
    }

    public static CloudworksSpecialNodeArchetype infiniteResources() {
        // Fails with NullPointerException and this message if the infinite-resources entry has
        // been removed from the map.
        return Objects.requireNonNull(TYPES.get(INFINITE_RESOURCES.toString()),
              "infinite resources archetype is seeded by the lifecycle drain");
    }

    /** Restores only the built-in entries. */
    public static void resetForTests() {
        // Drops every externally registered type and rebuilds the same built-in entries as the
        // static initializer, in the same order.
        TYPES.clear();
        TYPES.put(INFINITE_RESOURCES.toString(), new CloudworksSpecialNodeArchetype(INFINITE_RESOURCES,
              "cloudworks.special.infinite_resources", CloudworksSpecialNodeArchetype.Kind.SOURCE));
        seedBuiltIns(TYPES);
    }
}
