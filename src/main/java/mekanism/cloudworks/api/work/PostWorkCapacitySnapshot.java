/*
 * Holds a fixed, unmodifiable set of resource descriptors and an unmodifiable map of capacities
 * keyed by codec id. A descriptor's capacity is read from that map by its codec id, but only when
 * the descriptor itself is in the set. withCodecCapacities keeps the same descriptor set and swaps
 * in a new capacity map, so the membership filter stays while the values change.
 */
package mekanism.cloudworks.api.work;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.util.ResourceLocation;

/**
 * Capacity values for a fixed set of resource identities.
 */
public final class PostWorkCapacitySnapshot {

    private final Set<QIOResourceDescriptor> resources;
    private final Map<ResourceLocation, Long> capacities;

    /**
     * @param resources identities that have a readable capacity
     * @param capacities capacity values keyed by codec id
     */
    public PostWorkCapacitySnapshot(Collection<QIOResourceDescriptor> resources, Map<ResourceLocation, Long> capacities) {
        // The collection is copied into a HashSet, so later changes to the caller's collection do
        // not reach the snapshot, and duplicate descriptors collapse to one entry.
        this(Collections.unmodifiableSet(new HashSet<>(resources)), capacities);
    }

    private PostWorkCapacitySnapshot(Set<QIOResourceDescriptor> resources, Map<ResourceLocation, Long> capacities) {
        this.resources = resources;
        // Copying into a LinkedHashMap detaches the snapshot from the caller's map and keeps its
        // insertion order.
        this.capacities = Collections.unmodifiableMap(new LinkedHashMap<>(capacities));
    }

    public PostWorkCapacitySnapshot withCodecCapacities(Map<ResourceLocation, Long> capacities) {
        // The existing set is already unmodifiable, so it is shared without another copy.
        return new PostWorkCapacitySnapshot(resources, capacities);
    }

    public long capacity(QIOResourceDescriptor resource) {
        // Both checks must pass: a null descriptor, or one outside the set, yields 0 even when its
        // codec id has a value. A member whose codec id is absent from the map also yields 0.
        return resource != null && resources.contains(resource) ? capacities.getOrDefault(resource.getCodecId(), 0L) : 0L;
    }
}
