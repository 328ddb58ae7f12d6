package mekanism.cloudworks.common.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.CloudworksExtensionType;

import net.minecraft.util.ResourceLocation;

/**
 * Freezes registered extension types. Duplicate persistence ids and non-positive versions are
 * rejected, and a failed registration restores the previous state.
 */
public final class CloudworksExtensionRegistry {

    private static final Map<ResourceLocation, CloudworksExtensionType<?>> TYPES = new LinkedHashMap<>();
    private static boolean frozen;

    private CloudworksExtensionRegistry() {
    }

    /** Freeze and validate all registrations collected by the API. */
    public static void freezeAndRegister() {
        // The checkpoint is taken before draining, so a failure puts back exactly the types held
        // before this call.
        Map<ResourceLocation, CloudworksExtensionType<?>> checkpoint = new LinkedHashMap<>(TYPES);
        try {
            // Each type is stored before the next is checked, so a duplicate is caught both
            // against earlier registrations and within this batch.
            CloudworksAPI.freezeAndDrainExtensions(type -> {
                if (TYPES.containsKey(type.id())) {
                    throw new IllegalArgumentException("Duplicate extension type: " + type.id());
                }
                TYPES.put(type.id(), type);
            });
            // The version check runs only after every type is added, and it covers types
            // registered by earlier calls too.
            TYPES.values().forEach(type -> {
                if (type.version() <= 0) {
                    throw new IllegalArgumentException("Invalid extension version");
                }
            });
        } catch (RuntimeException failure) {
            // Rolls the map back and rethrows. The frozen flag is not set on this path.
            TYPES.clear();
            TYPES.putAll(checkpoint);
            throw failure;
        }
        // Reached only when every registration and version check has passed.
        frozen = true;
    }

    /** Whether a persisted extension id has a registered type. */
    public static boolean isKnown(ResourceLocation id) {
        return TYPES.containsKey(id);
    }

    /** Registered version for a persisted extension id, or -1 if unknown. */
    public static int version(ResourceLocation id) {
        CloudworksExtensionType<?> type = TYPES.get(id);
        // Registered versions are positive after a successful freeze, so -1 cannot be mistaken for
        // a real version.
        return type == null ? -1 : type.version();
    }

    public static boolean isFrozen() {
        return frozen;
    }

    /** Immutable snapshot of registered types. */
    public static Map<ResourceLocation, CloudworksExtensionType<?>> snapshot() {
        // Copies before wrapping, so later registrations do not show through a snapshot already
        // handed out.
        return Collections.unmodifiableMap(new LinkedHashMap<>(TYPES));
    }

    /** Clears all registrations and the frozen flag. */
    public static void resetForTests() {
        TYPES.clear();
        frozen = false;
    }
}
