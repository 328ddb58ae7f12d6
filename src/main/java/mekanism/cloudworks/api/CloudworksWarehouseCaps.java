/*
 * Static per-type caps for warehouse accounting, keyed by family name. Items start at 1,000,000,
 * and fluid and gas at 1,000 times that, 1,000,000,000. A new family is validated and registered
 * once; later registrations keep the first cap.
 */
package mekanism.cloudworks.api;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import mekanism.api.qio.resource.QIOResourceFamily;

/**
 * Per-type caps for Cloudworks warehouse accounting.
 * Caps for additional resource families can be registered once per family.
 */
public final class CloudworksWarehouseCaps {

	public static final long DEFAULT_ITEM_TYPE_CAP = 1_000_000;
	public static final long FLUID_GAS_MULTIPLIER = 1_000;

	/**
	 * A ConcurrentHashMap, so putIfAbsent registers each family atomically.
	 */
	private static final Map<String, Long> FAMILY_TYPE_CAPS = new ConcurrentHashMap<>();

	static {
		FAMILY_TYPE_CAPS.put("item", DEFAULT_ITEM_TYPE_CAP);
		FAMILY_TYPE_CAPS.put("fluid", DEFAULT_ITEM_TYPE_CAP * FLUID_GAS_MULTIPLIER);
		FAMILY_TYPE_CAPS.put("gas", DEFAULT_ITEM_TYPE_CAP * FLUID_GAS_MULTIPLIER);
	}

	private CloudworksWarehouseCaps() {
	}

	public static boolean registerFamilyTypeCap(final String family, final long cap) {
		QIOResourceFamily.requireValid(Objects.requireNonNull(family, "family"));
		if (cap <= 0) {
			throw new IllegalArgumentException("Per-type cap must be positive: " + family);
		}
		// Returns false if the family already has a cap, built-in ones included, and the old cap
		// stays.
		return FAMILY_TYPE_CAPS.putIfAbsent(family, cap) == null;
	}

	public static boolean isCapped(final String family) {
		return FAMILY_TYPE_CAPS.containsKey(family);
	}

	public static long capOf(final String family) {
		// A family with no cap gets Long.MAX_VALUE, matching isCapped returning false.
		return FAMILY_TYPE_CAPS.getOrDefault(family, Long.MAX_VALUE);
	}
}
