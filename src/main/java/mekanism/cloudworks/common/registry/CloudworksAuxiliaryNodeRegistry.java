/*
 * Holds auxiliary node types keyed by id, in registration order, and finds them by id or by their
 * bound item. Registration fails once frozen, on a repeated id, or when the new type's item
 * matches an existing type's item under both func_179545_c and func_77970_a. Items for which
 * func_190926_b holds are left out of that check and out of item lookups. Only resetForTests
 * clears the map and the frozen flag together.
 */
package mekanism.cloudworks.common.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mekanism.cloudworks.api.node.CloudworksAuxiliaryNodeType;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public final class CloudworksAuxiliaryNodeRegistry {
    /**
     * Insertion order is kept, so values, snapshot and the first-match scan in byItem all follow
     * registration order.
     */
    private static final Map<ResourceLocation, CloudworksAuxiliaryNodeType> TYPES = new LinkedHashMap<>();
    private static boolean frozen;

    private CloudworksAuxiliaryNodeRegistry() {
    }

    public static synchronized void register(CloudworksAuxiliaryNodeType type) {
        if (frozen) {
            throw new IllegalStateException("CloudWorks auxiliary nodes are frozen");
        }
        if (TYPES.containsKey(type.id())) {
            throw new IllegalArgumentException("Duplicate auxiliary node: " + type.id());
        }
        // A type whose item satisfies func_190926_b skips the binding check, so any number of such
        // types can be registered, and byItem never returns them.
        if (!type.item().func_190926_b()) {
            for (CloudworksAuxiliaryNodeType existing : TYPES.values()) {
                if (!existing.item().func_190926_b()
                        && ItemStack.func_179545_c(existing.item(), type.item())
                        && ItemStack.func_77970_a(existing.item(), type.item())) {
                    throw new IllegalArgumentException("Auxiliary item is already bound: " + type.item());
                }
            }
        }
        TYPES.put(type.id(), type);
    }

    public static synchronized void freeze() { frozen = true; }

    public static synchronized void resetForTests() {
        TYPES.clear();
        frozen = false;
    }

    public static CloudworksAuxiliaryNodeType get(ResourceLocation id) {
        return TYPES.get(id);
    }

    public static CloudworksAuxiliaryNodeType get(String id) {
        // Null or empty strings return null without building a ResourceLocation.
        return id == null || id.isEmpty() ? null : get(new ResourceLocation(id));
    }

    public static CloudworksAuxiliaryNodeType byItem(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) {
            return null;
        }
        // Scans in registration order and returns the first type whose item passes both
        // comparisons against the given stack.
        for (CloudworksAuxiliaryNodeType type : TYPES.values()) {
            if (!type.item().func_190926_b()
                    && ItemStack.func_179545_c(type.item(), stack)
                    && ItemStack.func_77970_a(type.item(), stack)) {
                return type;
            }
        }
        return null;
    }

    public static List<CloudworksAuxiliaryNodeType> values() {
        // Copies the values, so later registrations do not show up in a list already handed out.
        return Collections.unmodifiableList(new ArrayList<>(TYPES.values()));
    }

    public static Map<ResourceLocation, CloudworksAuxiliaryNodeType> snapshot() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(TYPES));
    }
}
