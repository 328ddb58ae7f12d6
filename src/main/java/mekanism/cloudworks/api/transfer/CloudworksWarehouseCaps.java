/*
 * Computes the per-type storage cap of each resource family from static state shared across the
 * process. Items use a configurable cap (default 1,000,000), fluid and gas derive theirs from it,
 * add-on families register a fixed cap once, and any other family gets Long.MAX_VALUE.
 * capOf(String) reads the configured item cap on each call, so a later configureItemTypeCap
 * changes every cap derived from it.
 */
package mekanism.cloudworks.api.transfer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mekanism.api.qio.resource.QIOResourceFamily;

public final class CloudworksWarehouseCaps {

    public static final long DEFAULT_ITEM_TYPE_CAP = 1_000_000L;
    public static final long FLUID_GAS_MULTIPLIER = 1_000L;

    /**
     * These three names are handled directly in capOf and can never be registered.
     */
    private static final Set<String> BUILT_IN_FAMILIES = new HashSet<>(Arrays.asList("item", "fluid", "gas"));
    /**
     * A ConcurrentHashMap, so registration and lookup may run on different threads; because it
     * rejects null keys, a null family passed to isCapped or capOf throws NullPointerException.
     */
    private static final Map<String, Long> ADDON_FAMILY_TYPE_CAPS = new ConcurrentHashMap<>();
    /**
     * volatile, so a cap set by configureItemTypeCap is seen by later capOf calls on other
     * threads.
     */
    private static volatile long configuredItemTypeCap = DEFAULT_ITEM_TYPE_CAP;

    private CloudworksWarehouseCaps() {
    }

    /**
     * Registers a cap for an add-on resource family. Built-in families cannot be registered.
     */
    public static boolean registerFamilyTypeCap(String family, long cap) {
        QIOResourceFamily.requireValid(Objects.requireNonNull(family, "family"));
        if (cap <= 0L) {
            throw new IllegalArgumentException("Per-type cap must be positive: " + family);
        }
        // Built-in names are tested after the cap check, so registerFamilyTypeCap("item", 0)
        // throws while registerFamilyTypeCap("item", 5) returns false and changes nothing.
        if (BUILT_IN_FAMILIES.contains(family)) {
            return false;
        }
        // First registration wins: putIfAbsent keeps the existing cap on a repeat, so a second
        // call for the same family returns false and leaves the original value.
        return ADDON_FAMILY_TYPE_CAPS.putIfAbsent(family, cap) == null;
    }

    public static boolean isCapped(String family) {
        // An unregistered add-on family is reported as uncapped here, matching the Long.MAX_VALUE
        // that capOf returns for it.
        return BUILT_IN_FAMILIES.contains(family)|| ADDON_FAMILY_TYPE_CAPS.containsKey(family);
    }

    public static long capOf(String family) {
        return capOf(family, configuredItemTypeCap);
    }

    public static void configureItemTypeCap(long cap) {
        if (cap <= 0L) {
            throw new IllegalArgumentException("Per-type cap must be positive");
        }
        configuredItemTypeCap = cap;
    }

    /**
     * Fluid and gas get the item cap times 1,000, at most Long.MAX_VALUE: the default 1,000,000 becomes 1,000,000,000.
     * Here itemCap may be 0, though configureItemTypeCap rejects 0.
     */
    public static long capOf(String family, long itemCap) {
        if (itemCap < 0L) {
            throw new IllegalArgumentException("Negative per-type cap");
        }
        if ("item".equals(family)) {
            return itemCap;
        }
        if ("fluid".equals(family) || "gas".equals(family)) {
            // Any itemCap above Long.MAX_VALUE / 1,000, that is above 9,223,372,036,854,775,
            // saturates to Long.MAX_VALUE instead of overflowing into a negative value.
            return itemCap > Long.MAX_VALUE / FLUID_GAS_MULTIPLIER ? Long.MAX_VALUE : itemCap * FLUID_GAS_MULTIPLIER;
        }
        // Add-on families ignore itemCap entirely and use only their registered cap.
        return ADDON_FAMILY_TYPE_CAPS.getOrDefault(family, Long.MAX_VALUE);
    }
}
