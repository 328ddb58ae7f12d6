/*
 * Keeps the registry of card effects, keyed by id in registration order. Static initialisation
 * registers the dedicated-target effects first, then one generic cloud-state effect per
 * environment axis from EnvironmentAxisRegistry. It then binds named constants to some of those
 * generated effects by looking them up. After freeze, registration is refused, while get and
 * snapshot still serve lookups; the public methods share the class lock.
 */
package mekanism.cloudworks.common.card;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import mekanism.cloudworks.api.environment.BiomeAxes;
import mekanism.cloudworks.api.environment.DimensionAxes;
import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.environment.EnvironmentAxisRegistry;
import mekanism.cloudworks.api.environment.WeatherAxes;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentTranslation;

public final class CloudworksCardEffects {
    /**
     * This must stay declared above the effect constants. Static initialisers run top to bottom,
     * so the register calls below would find this map null if it came later.
     */
    private static final Map<ResourceLocation, CloudworksCardEffect> EFFECTS = new LinkedHashMap<>();
    /**
     * Set once by freeze and never cleared.
     */
    private static boolean frozen;

    public static final CloudworksCardEffect LINE_EXPANSION = register(CloudworksCardEffect.increase(
            id("line_expansion"), CloudworksCardEffect.Target.LINE_LIMIT, 1,
            "chat.cloudworks.line_expanded", "chat.cloudworks.line_limit_max"));
    public static final CloudworksCardEffect NODE_EXPANSION = register(CloudworksCardEffect.increase(
            id("node_expansion"), CloudworksCardEffect.Target.NODE_LIMIT, 1,
            "chat.cloudworks.nodes_expanded", "chat.cloudworks.node_limit_max"));
    public static final CloudworksCardEffect WORK_RATE = register(CloudworksCardEffect.increase(
            id("work_rate"), CloudworksCardEffect.Target.WORK_RATE, 1,
            "chat.cloudworks.work_rate_upgraded", "chat.cloudworks.work_rate_max"));
    /**
     * Each output multiplier card adds 1000 units, the same unit count that the result message
     * formats.
     */
    public static final CloudworksCardEffect OUTPUT_MULTIPLIER = register(CloudworksCardEffect.increase(
            id("output_multiplier"), CloudworksCardEffect.Target.OUTPUT_MULTIPLIER, 1000,
            "chat.cloudworks.output_multiplier_upgraded", "chat.cloudworks.output_multiplier_max"));
    public static final CloudworksCardEffect WAREHOUSE_CAPACITY = register(CloudworksCardEffect.increase(
            id("warehouse_capacity"), CloudworksCardEffect.Target.WAREHOUSE_CAP_MULTIPLIER, 1,
            "chat.cloudworks.warehouse_capacity_upgraded",
            "chat.cloudworks.warehouse_capacity_max"));
    public static final CloudworksCardEffect OFFLINE = register(CloudworksCardEffect.unlock(
            id("offline_processing"), CloudworksCardEffect.Target.OFFLINE_PROCESSING,
            "chat.cloudworks.offline_unlocked", "chat.cloudworks.offline_already_unlocked"));

    public static final CloudworksCardEffect NETHER;
    public static final CloudworksCardEffect OCEAN;
    public static final CloudworksCardEffect FOREST;
    public static final CloudworksCardEffect RAIN;
    public static final CloudworksCardEffect THUNDER;

    static {
        // Every axis gets a counter with amount 1 and a limit of Integer.MAX_VALUE, with its
        // display key as a translatable leading message argument. An axis whose effect id is
        // already registered, including one of the ids above, makes register throw during class
        // initialisation.
        for (EnvironmentAxis axis : EnvironmentAxisRegistry.all()) {
            register(CloudworksCardEffect.cloudState(axis.effectId(), 1, Integer.MAX_VALUE,
                    "chat.cloudworks.env_source_added", "cloudworks.error.storage",
                    new TextComponentTranslation(axis.displayKey())));
        }
        // These lookups run after the loop, so each named axis must appear in
        // EnvironmentAxisRegistry.all(); otherwise byId throws and the class fails to initialise.
        NETHER = byId(DimensionAxes.NETHER.effectId());
        OCEAN = byId(BiomeAxes.OCEAN.effectId());
        FOREST = byId(BiomeAxes.FOREST.effectId());
        RAIN = byId(WeatherAxes.RAIN.effectId());
        THUNDER = byId(WeatherAxes.THUNDER.effectId());
    }

    private CloudworksCardEffects() {
    }

    private static ResourceLocation id(String name) {
        return new ResourceLocation("cloudworks", name);
    }

    /**
     * Works like get, but reports a missing effect as an illegal state, since it is called only
     * for the generated axis effects.
     */
    private static CloudworksCardEffect byId(ResourceLocation id) {
        CloudworksCardEffect effect = EFFECTS.get(Objects.requireNonNull(id, "id"));
        if (effect == null) {
            throw new IllegalStateException("Environment axis effect not generated: " + id);
        }
        return effect;
    }

    public static synchronized CloudworksCardEffect register(CloudworksCardEffect effect) {
        Objects.requireNonNull(effect, "effect");
        if (frozen) {
            throw new IllegalStateException("Cloudworks card effects are frozen");
        }
        // putIfAbsent keeps the first registration, so a duplicate id throws without replacing the
        // existing effect.
        if (EFFECTS.putIfAbsent(effect.id(), effect) != null) {
            throw new IllegalArgumentException("Duplicate cloud card effect: " + effect.id());
        }
        return effect;
    }

    /**
     * An unknown id throws instead of returning null.
     */
    public static synchronized CloudworksCardEffect get(ResourceLocation id) {
        CloudworksCardEffect effect = EFFECTS.get(Objects.requireNonNull(id, "id"));
        if (effect == null) {
            throw new IllegalArgumentException("Unknown cloud card effect: " + id);
        }
        return effect;
    }

    /**
     * Returns a read-only copy, so later registrations do not show through and callers cannot
     * change the registry.
     */
    public static synchronized Map<ResourceLocation, CloudworksCardEffect> snapshot() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(EFFECTS));
    }

    /**
     * Freezing blocks only further registration; get and snapshot keep working.
     */
    public static synchronized void freeze() {
        frozen = true;
    }
}
