/*
 * Builds the list of environment axes from the biome registry. The two fixed axes come first, then
 * one axis for each other registered biome, keyed by axisId. The list is published through a
 * volatile field. refresh rebuilds it when the registry's reported size differs from the size seen
 * at the last build, and then refreshes EnvironmentAxisRegistry as well. byBiome refreshes once
 * and retries before it gives up.
 */
package mekanism.cloudworks.api.environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.init.Biomes;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.biome.Biome;

/**
 * Biome axes are discovered from the biome registry and rebuilt when its size changes.
 */
public final class BiomeAxes {

    public static final EnvironmentAxis OCEAN = EnvironmentAxis.Builder
            .axis("ocean_environment")
            .fallback(EnvironmentFallback.biome(Biomes.field_76771_b))
            .build();
    public static final EnvironmentAxis FOREST = EnvironmentAxis.Builder
            .axis("forest_environment")
            .fallback(EnvironmentFallback.biome(Biomes.field_76767_f))
            .build();

    /**
     * Replaced as a whole on refresh and never changed in place; volatile so that callers of all()
     * see the newest list. It is initialized after OCEAN and FOREST because discover() reads them.
     */
    private static volatile List<EnvironmentAxis> ALL = discover();
    /**
     * The size recorded at the last build. refresh compares against it, so a registry whose
     * contents change while its size stays the same is not discovered again.
     */
    private static int discoveredCount = Biome.field_185377_q.func_148742_b().size();

    private BiomeAxes() {
    }

    private static List<EnvironmentAxis> discover() {
        List<EnvironmentAxis> result = new ArrayList<>();
        result.add(OCEAN);
        result.add(FOREST);
        // The fixed axes' biomes and ids are claimed before the loop, so the loop cannot create a
        // second axis for them.
        Set<Biome> claimed = new HashSet<>();
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        claimed.add(Biomes.field_76771_b);
        claimed.add(Biomes.field_76767_f);
        ids.add(OCEAN.id());
        ids.add(FOREST.id());
        for (Biome biome : Biome.field_185377_q) {
            if (biome == null || claimed.contains(biome)) {
                continue;
            }
            ResourceLocation key = Biome.field_185377_q.func_177774_c(biome);
            // A biome with no key, or with an empty path, gets no axis.
            if (key == null || key.func_110623_a().isEmpty()) {
                continue;
            }
            ResourceLocation id = axisId(key);
            // ids.add returns false for an id already present. When two keys map to the same axis
            // id, only the first biome in iteration order keeps it.
            if (ids.add(id)) {
                result.add(EnvironmentAxis.Builder.axis(id.func_110623_a())
                        .fallback(EnvironmentFallback.biome(biome)).build());
            }
        }
        return Collections.unmodifiableList(result);
    }

    public static List<EnvironmentAxis> all() {
        return ALL;
    }

    /**
     * synchronized so that two concurrent calls cannot both rebuild and then store discoveredCount
     * out of order.
     */
    public static synchronized void refresh() {
        int count = Biome.field_185377_q.func_148742_b().size();
        if (count != discoveredCount) {
            ALL = discover();
            discoveredCount = count;
            EnvironmentAxisRegistry.refresh();
        }
    }

    /**
     * @return the canonical environment axis id for a biome registry key
     */
    public static ResourceLocation axisId(ResourceLocation biome) {
        if (biome.equals(new ResourceLocation("minecraft", "ocean"))) {
            return OCEAN.id();
        }
        if (biome.equals(new ResourceLocation("minecraft", "forest"))) {
            return FOREST.id();
        }
        // Example: minecraft:plains gives cloudworks:plains, and othermod:marsh gives
        // cloudworks:biome/othermod/marsh. This keeps keys from other namespaces from colliding
        // with plain vanilla names.
        return new ResourceLocation("cloudworks", biome.func_110624_b().equals("minecraft")
                ? biome.func_110623_a()
                : "biome/" + biome.func_110624_b() + "/" + biome.func_110623_a());
    }

    public static EnvironmentAxis byBiome(ResourceLocation biome) {
        for (EnvironmentAxis axis : ALL) {
            if (biome.equals(Biome.field_185377_q.func_177774_c(axis.fallback().biome()))) {
                return axis;
            }
        }
        // A miss may mean the registry has grown since the last build, so refresh and scan once
        // more; null means the biome is still unknown.
        refresh();
        for (EnvironmentAxis axis : ALL) {
            if (biome.equals(Biome.field_185377_q.func_177774_c(axis.fallback().biome()))) {
                return axis;
            }
        }
        return null;
    }

    public static EnvironmentAxis byId(ResourceLocation id) {
        for (EnvironmentAxis axis : ALL) {
            if (axis.id().equals(id)) {
                return axis;
            }
        }
        return null;
    }
}
