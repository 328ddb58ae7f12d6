/*
 * Immutable snapshot of the settings a generation plan is simulated under: a non-negative height,
 * a clock tick held within 1..24000, a non-negative lava heat card count and an ordered set of
 * environment type ids. The boolean constructors turn their flags into the matching type ids and
 * pass them to the collection constructor, which clamps the numbers and copies the set.
 * withEnvironment and nextTick return new instances and leave this one unchanged. The static
 * helpers turn a clock tick into a time-of-day label or a 24-hour clock string.
 */
package mekanism.cloudworks.api.environment;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/**
 * Immutable facts about the environment where a plan will be simulated.
 *
 * <p>Holds the simulated height, the clock tick, the total lava heat cards and the environment
 * types present.</p>
 */
public final class CloudworksGenerationContext {

    private final int simulatedHeight;
    private final int clockTick;
    private final int lavaHeatCards;
    private final Set<ResourceLocation> environmentTypes;

    public static final ResourceLocation NETHER_ENVIRONMENT = new ResourceLocation("cloudworks", "nether_heat_source");

    /**
     * A shorthand that can set only the nether type; every other flag is false.
     */
    public CloudworksGenerationContext(int simulatedHeight, int clockTick, int lavaHeatCards, boolean netherEnvironment) {
        this(simulatedHeight, clockTick, lavaHeatCards, types(netherEnvironment, false, false, false, false));
    }

    public CloudworksGenerationContext(
            int simulatedHeight,
            int clockTick,
            int lavaHeatCards,
            boolean netherEnvironment,
            boolean oceanEnvironment,
            boolean forestEnvironment,
            boolean rainEnvironment,
            boolean thunderEnvironment
    ) {
        this(simulatedHeight, clockTick, lavaHeatCards, types(netherEnvironment, oceanEnvironment,
                forestEnvironment, rainEnvironment, thunderEnvironment));
    }

    public CloudworksGenerationContext(
            int simulatedHeight,
            int clockTick,
            int lavaHeatCards,
            Collection<ResourceLocation> environmentTypes
    ) {
        // Out-of-range inputs are clamped, not rejected. A height of -5 becomes 0, a clock tick of
        // 0 becomes 1 and a clock tick of 30000 becomes 24000.
        this.simulatedHeight = Math.max(0, simulatedHeight);
        this.clockTick = Math.max(1, Math.min(24000, clockTick));
        this.lavaHeatCards = Math.max(0, lavaHeatCards);
        // Copied into a new linked set, so later changes to the caller's collection do not reach
        // this object. Duplicates collapse and insertion order is kept. A null collection or a
        // null element throws.
        Set<ResourceLocation> copy = new LinkedHashSet<>();
        for (ResourceLocation type : Objects.requireNonNull(environmentTypes, "environmentTypes")) {
            copy.add(Objects.requireNonNull(type, "environment type"));
        }
        this.environmentTypes = Collections.unmodifiableSet(copy);
    }

    public int simulatedHeight() {
        return simulatedHeight;
    }

    public int clockTick() {
        return clockTick;
    }

    public int lavaHeatCards() {
        return lavaHeatCards;
    }

    public Set<ResourceLocation> environmentTypes() {
        return environmentTypes;
    }

    public boolean hasEnvironment(ResourceLocation type) {
        return environmentTypes.contains(Objects.requireNonNull(type, "type"));
    }

    /**
     * Adding a type that is already present returns an equal copy, because the set ignores the
     * duplicate.
     */
    public CloudworksGenerationContext withEnvironment(ResourceLocation type) {
        Set<ResourceLocation> updated = new LinkedHashSet<>(environmentTypes);
        updated.add(Objects.requireNonNull(type, "type"));
        return new CloudworksGenerationContext(simulatedHeight, clockTick, lavaHeatCards, updated);
    }

    public boolean netherEnvironment() {
        return hasEnvironment(NETHER_ENVIRONMENT);
    }

    public boolean oceanEnvironment() {
        return hasEnvironment(OCEAN_ENVIRONMENT);
    }

    public boolean forestEnvironment() {
        return hasEnvironment(FOREST_ENVIRONMENT);
    }

    public boolean rainEnvironment() {
        return hasEnvironment(RAIN_ENVIRONMENT);
    }

    public boolean thunderEnvironment() {
        return hasEnvironment(THUNDER_ENVIRONMENT);
    }

    /**
     * Builds the set in a fixed order: nether, ocean, forest, rain, thunder. Types such as
     * SNOWY_ENVIRONMENT have no flag here and can only come from the collection constructor or
     * withEnvironment.
     */
    private static Set<ResourceLocation> types(
            boolean nether,
            boolean ocean,
            boolean forest,
            boolean rain,
            boolean thunder
    ) {
        Set<ResourceLocation> types = new LinkedHashSet<>();
        if (nether) types.add(NETHER_ENVIRONMENT);
        if (ocean) types.add(OCEAN_ENVIRONMENT);
        if (forest) types.add(FOREST_ENVIRONMENT);
        if (rain) types.add(RAIN_ENVIRONMENT);
        if (thunder) types.add(THUNDER_ENVIRONMENT);
        return types;
    }

    public static String timeOfDay(int clockTick) {
        // Maps any int onto 1..24000, so 0 becomes 24000 and 24001 becomes 1. The bands are then:
        // morning up to 5000, noon up to 10000, dusk up to 13800, evening up to 18000, midnight up
        // to 22200, and dawn above that.
        int tick = Math.floorMod(clockTick - 1, 24_000) + 1;
        if (tick <= 5000) {
            return "morning";
        }
        if (tick <= 10000) {
            return "noon";
        }
        if (tick <= 13800) {
            return "dusk";
        }
        if (tick <= 18000) {
            return "evening";
        }
        if (tick <= 22200) {
            return "midnight";
        }
        return "dawn";
    }

    public static String clockTime(int clockTick) {
        // Tick 1 is minute 0 of the day, shifted by 360 so the clock starts at 06:00. Tick 6001
        // gives 6000*1440/24000 = 360, plus 360 = 720, which is 12:00. Tick 24000 gives 1439 + 360
        // = 1799, mod 1440 = 359, which is 05:59. The long arithmetic keeps clockTick - 1 from
        // overflowing.
        int minutes = (int) ((Math.floorMod(clockTick - 1L, 24_000L) * 1440L / 24_000L + 360L) % 1440L);
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    public CloudworksGenerationContext nextTick() {
        // Tick 24000 wraps to 1, which matches the 1..24000 range the constructor enforces.
        return new CloudworksGenerationContext(simulatedHeight,
                clockTick == 24_000 ? 1 : clockTick + 1, lavaHeatCards, environmentTypes);
    }

    public static final ResourceLocation OCEAN_ENVIRONMENT = new ResourceLocation("cloudworks", "ocean_environment");
    public static final ResourceLocation FOREST_ENVIRONMENT = new ResourceLocation("cloudworks", "forest_environment");
    public static final ResourceLocation RAIN_ENVIRONMENT = new ResourceLocation("cloudworks", "rain_environment");
    public static final ResourceLocation THUNDER_ENVIRONMENT = new ResourceLocation("cloudworks", "thunder_environment");
    public static final ResourceLocation SNOWY_ENVIRONMENT = new ResourceLocation("cloudworks", "snowy_environment");
    public static final ResourceLocation ENVIRONMENT_NODE_COVERAGE =
            new ResourceLocation("cloudworks", "environment_node_coverage");
}
