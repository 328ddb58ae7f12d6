/*
 * Carries the state seen after an operation: recipe, operation id and count, machine count,
 * installed module counts, stored amounts per descriptor, capacities and the environment. Each
 * constructor fills one capacity source and leaves the other empty: either a per-descriptor map
 * with a null snapshot, or a snapshot with an empty map. capacity() picks the source by checking
 * whether the snapshot is null. room() sums the stored amounts under a codec and subtracts them
 * from that capacity. Every map is copied and wrapped unmodifiable, so the accessors return
 * read-only views.
 */
package mekanism.cloudworks.api.work;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;

import net.minecraft.util.ResourceLocation;

public final class PostWorkContext {

    private final String recipeId;
    private final long operationId;
    private final int operationCount;
    private final long machineCount;
    /**
     * Counts of installed modules keyed by module id; upgradeCount reads it and returns 0 for an
     * id that is absent.
     */
    private final Map<ResourceLocation, Long> installed;
    private final Map<QIOResourceDescriptor, Long> stored;
    private final Map<QIOResourceDescriptor, Long> capacities;
    private final PostWorkCapacitySnapshot capacitySnapshot;
    private final CloudworksGenerationContext environment;

    public PostWorkContext(String recipeId, long operationId, int operationCount,
          long machineCount, Map<ResourceLocation, Long> installed, Map<QIOResourceDescriptor, Long> stored,
          Map<QIOResourceDescriptor, Long> capacities, CloudworksGenerationContext environment) {
        // A null recipe id becomes the empty string, so recipeId() never returns null.
        this.recipeId = recipeId == null ? "" : recipeId;
        this.operationId = operationId;
        this.operationCount = operationCount;
        this.machineCount = machineCount;
        // Each copy detaches the context from the caller's maps; passing a null map throws
        // NullPointerException from the LinkedHashMap constructor.
        this.installed = Collections.unmodifiableMap(new LinkedHashMap<>(installed));
        this.stored = Collections.unmodifiableMap(new LinkedHashMap<>(stored));
        this.capacities = Collections.unmodifiableMap(new LinkedHashMap<>(capacities));
        // A null snapshot is the marker capacity() uses to read the descriptor-keyed map instead.
        this.capacitySnapshot = null;
        this.environment = Objects.requireNonNull(environment);
    }

    public PostWorkContext(String recipeId, long operationId, int operationCount,
          long machineCount, Map<ResourceLocation, Long> installed, Map<QIOResourceDescriptor, Long> stored,
          PostWorkCapacitySnapshot capacities, CloudworksGenerationContext environment) {
        this.recipeId = recipeId == null ? "" : recipeId;
        this.operationId = operationId;
        this.operationCount = operationCount;
        this.machineCount = machineCount;
        this.installed = Collections.unmodifiableMap(new LinkedHashMap<>(installed));
        this.stored = Collections.unmodifiableMap(new LinkedHashMap<>(stored));
        // The map stays empty because the snapshot supplies every capacity on this path.
        this.capacities = Collections.emptyMap();
        this.capacitySnapshot = Objects.requireNonNull(capacities);
        this.environment = Objects.requireNonNull(environment);
    }

    public String recipeId() {
        return recipeId;
    }

    public long operationId() {
        return operationId;
    }

    public int operationCount() {
        return operationCount;
    }

    public long machineCount() {
        return machineCount;
    }

    public long upgradeCount(ResourceLocation id) {
        return installed.getOrDefault(id, 0L);
    }

    public Map<ResourceLocation, Long> installedModules() {
        return installed;
    }

    public long stored(QIOResourceDescriptor resource) {
        return stored.getOrDefault(resource, 0L);
    }

    public long capacity(QIOResourceDescriptor resource) {
        // On the map path the lookup uses the full descriptor, while the snapshot path uses the
        // codec id, filtered by set membership.
        return capacitySnapshot == null ? capacities.getOrDefault(resource, 0L) : capacitySnapshot.capacity(resource);
    }

    public long room(QIOResourceDescriptor resource) {
        // everything stored under the same codec shares the capacity
        long used = 0L;
        // The sum includes the queried descriptor's own stored amount as well as every other
        // descriptor under the same codec id.
        for (Map.Entry<QIOResourceDescriptor, Long> entry : stored.entrySet()) {
            if (entry.getKey().getCodecId().equals(resource.getCodecId())) {
                // addExact throws ArithmeticException on overflow, so a very large stored total
                // cannot wrap around to a negative number.
                used = Math.addExact(used, entry.getValue());
            }
        }
        // Example: capacity 1000 with 300 and 200 stored under the same codec gives room 500. If
        // 1200 were stored, the result clamps to 0 instead of going negative.
        return Math.max(0L, capacity(resource) - used);
    }

    public CloudworksGenerationContext environment() {
        return environment;
    }
}
