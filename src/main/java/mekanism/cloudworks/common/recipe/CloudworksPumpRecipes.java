/*
 * Holds one shared, ordered table of pump rules keyed by id and turns it into recipe specs for
 * each tier. The table is seeded lazily with three defaults and can be edited only while
 * registration is open and before it is frozen. Every public mutator first passes the mutability
 * gate and invalidates the pump adapters held by async admission. It reports a registry change
 * only when the table really changed. freeze validates every rule once and locks the table, while
 * checkpoint and restore copy the map and the flag so callers can roll state back.
 */
package mekanism.cloudworks.common.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.environment.BiomeAxes;
import mekanism.cloudworks.api.environment.DimensionAxes;
import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.environment.EnvironmentAxisRegistry;
import mekanism.cloudworks.api.recipe.CloudworksPumpRule;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;
import mekanism.common.MekanismFluids;
import mekanism.common.config.MekanismConfig;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class CloudworksPumpRecipes {

    /**
     * Null until the first call that needs it. Insertion order is kept, though recipes() re-sorts
     * and ids() sorts alphabetically.
     */
    private static Map<ResourceLocation, CloudworksPumpRule> rules;
    private static boolean frozen;

    private CloudworksPumpRecipes() {
    }

    private static void defaults() {
        // Seeds only while the table is still null, so after clear() the empty table stays empty
        // instead of being reseeded.
        if (rules != null) {
            return;
        }
        rules = new LinkedHashMap<>();
        seed("pump_water", BiomeAxes.OCEAN.id(),
                new FluidStack(FluidRegistry.WATER, 1_000), CloudworksPumpRule.Scaling.NATIVE_WATER,
                CloudworksPumpRule.Filter.WITHOUT);
        seed("pump_heavy_water", BiomeAxes.OCEAN.id(),
                new FluidStack(MekanismFluids.HeavyWater, 10), CloudworksPumpRule.Scaling.PER_PROCESS,
                CloudworksPumpRule.Filter.WITH);
        seed("pump_lava", DimensionAxes.NETHER.id(), new FluidStack(FluidRegistry.LAVA, 1_000),
                CloudworksPumpRule.Scaling.FIXED, CloudworksPumpRule.Filter.ANY);
    }

    private static void seed(String id, ResourceLocation axis, FluidStack fluid,
            CloudworksPumpRule.Scaling scaling, CloudworksPumpRule.Filter filter) {
        CloudworksPumpRule rule = new CloudworksPumpRule(new ResourceLocation("cloudworks", id),
                axis, fluid, 20, 100, scaling, filter);
        // Keyed by rule id, so a later add() with a seeded id is rejected as a duplicate.
        rules.put(rule.id(), rule);
    }

    private static void mutable() {
        // Rejects edits after freeze, once registration has closed, or inside a worker process.
        // Defaults are seeded only after this check, so remove() can target the seeded rules.
        if (frozen || !CloudworksAPI.registrationOpen() || CloudworksNativeContracts.isWorker()) {
            throw new IllegalStateException("Pump rules are frozen; restart after changing scripts");
        }
        defaults();
    }

    public static synchronized void add(CloudworksPumpRule rule) {
        mutable();
        Objects.requireNonNull(rule);
        // Duplicate ids are rejected rather than replaced; to change a rule, remove it first.
        if (rules.containsKey(rule.id())) {
            throw new IllegalArgumentException("Duplicate pump rule: " + rule.id());
        }
        validate(rule);
        // Runs only after validation passes, so a rejected rule leaves cached adapters untouched.
        CloudworksAsyncRecipeAdmission.invalidatePumpAdapters();
        rules.put(rule.id(), rule);
        CloudworksRegistries.adapterRegistered();
    }

    public static synchronized void remove(ResourceLocation id) {
        mutable();
        // Invalidation happens even when the id is absent; the registry change is reported only if
        // a rule was actually removed.
        CloudworksAsyncRecipeAdmission.invalidatePumpAdapters();
        if (rules.remove(Objects.requireNonNull(id)) != null) {
            CloudworksRegistries.adapterRegistered();
        }
    }

    public static synchronized void clear() {
        mutable();
        CloudworksAsyncRecipeAdmission.invalidatePumpAdapters();
        if (!rules.isEmpty()) {
            rules.clear();
            CloudworksRegistries.adapterRegistered();
        }
    }

    private static EnvironmentAxis axis(ResourceLocation id) {
        EnvironmentAxis axis = EnvironmentAxisRegistry.byIdString(id.toString());
        // Only biome and dimension axes are accepted, and an unknown id gets the same exception.
        if (axis == null || (axis.kind() != EnvironmentAxis.Kind.BIOME
                && axis.kind() != EnvironmentAxis.Kind.DIMENSION)) {
            throw new IllegalArgumentException(
                    "Pump rule requires a registered biome/dimension axis: " + id);
        }
        return axis;
    }

    private static void validate(CloudworksPumpRule rule) {
        axis(rule.axis());
        FluidStack output = rule.output();
        // The fluid must be registered. The one exception is the rule with id
        // cloudworks:pump_heavy_water whose output is the heavy water fluid, which passes
        // regardless.
        if (!FluidRegistry.isFluidRegistered(output.getFluid()) && !(rule.id().equals(new ResourceLocation("cloudworks",
                "pump_heavy_water")) && output.getFluid() == MekanismFluids.HeavyWater)) {
            throw new IllegalArgumentException(
                    "Unregistered pump fluid: " + output.getFluid().getName());
        }
    }

    public static synchronized void freeze() {
        // Seeds first, so freezing an untouched table validates the three seeded rules; a second
        // call returns early.
        defaults();
        if (frozen) {
            return;
        }
        // Any invalid rule throws before frozen is set, leaving the table editable.
        for (CloudworksPumpRule rule : rules.values()) {
            validate(rule);
        }
        frozen = true;
    }

    public static synchronized List<CloudworksRecipeSpec> recipes(int processes, boolean filtered) {
        defaults();
        if (processes < 1) {
            throw new IllegalArgumentException("Invalid pump tier processes");
        }
        List<CloudworksPumpRule> ordered = new ArrayList<>(rules.values());
        // Sorts by priority descending, then a biome-axis rule ahead of a dimension-axis rule of
        // the same priority, then by id string. For example, cloudworks:pump_heavy_water precedes
        // cloudworks:pump_water. axis() throws here if a rule's axis is no longer registered.
        ordered.sort(Comparator.comparingInt((CloudworksPumpRule rule) -> rule.priority()).reversed()
                .thenComparingInt(rule -> axis(rule.axis()).kind() == EnvironmentAxis.Kind.BIOME ? 0 : 1)
                .thenComparing(rule -> rule.id().toString()));
        List<CloudworksRecipeSpec> result = new ArrayList<>();
        for (CloudworksPumpRule rule : ordered) {
            // WITH rules appear only in filtered lists, WITHOUT rules only in unfiltered lists,
            // and ANY rules in both.
            if (rule.filter() == CloudworksPumpRule.Filter.WITH && !filtered
                    || (rule.filter() == CloudworksPumpRule.Filter.WITHOUT && filtered)) {
                continue;
            }
            // PER_PROCESS scales with processes, NATIVE_WATER scales only when pumpWaterSources is
            // off, and FIXED stays at 1. For example, heavy water at 10 with processes 8 yields
            // 80, while lava stays at 1000.
            int scale = rule.scaling() == CloudworksPumpRule.Scaling.PER_PROCESS
                    || (rule.scaling() == CloudworksPumpRule.Scaling.NATIVE_WATER
                            && !MekanismConfig.current().general.pumpWaterSources.val())
                            ? processes
                            : 1;
            FluidStack output = rule.output();
            long amount = Math.multiplyExact((long) output.amount, (long) scale);
            // The descriptor is encoded at amount 1, so the quantity is carried only by the spec's
            // amount.
            output.amount = 1;
            result.add(CloudworksRecipeSpec.builder(rule.id().toString()).duration(rule.ticks())
                    .environmentAxis(rule.axis()).exclusiveSelection("cloudworks:pump", rule.priority())
                    .output(QIOResourceCodecs.fluid(output), amount, "fluid_output").build());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Parses a full biome registry name and returns the id of its environment axis, throwing when
     * none exists. It reads no rule state.
     */
    public static ResourceLocation biome(String fullRegistryName) {
        ResourceLocation name = new ResourceLocation(fullRegistryName);
        EnvironmentAxis axis = BiomeAxes.byBiome(name);
        if (axis == null) {
            throw new IllegalArgumentException("No environment axis for biome: " + name);
        }
        return axis.id();
    }

    /**
     * Lists every registered biome or dimension axis id in lexical order, which is exactly the set
     * validate() accepts.
     */
    public static synchronized List<String> axes() {
        List<String> ids = new ArrayList<>();
        for (EnvironmentAxis axis : EnvironmentAxisRegistry.all()) {
            if (axis.kind() != EnvironmentAxis.Kind.BIOME && axis.kind() != EnvironmentAxis.Kind.DIMENSION) {
                continue;
            }
            ids.add(axis.id().toString());
        }
        Collections.sort(ids);
        return Collections.unmodifiableList(ids);
    }

    public static synchronized List<String> ids() {
        // Seeds first, so an untouched table reports the three seeded ids in sorted order.
        defaults();
        List<String> result = new ArrayList<>();
        for (ResourceLocation id : rules.keySet()) {
            result.add(id.toString());
        }
        Collections.sort(result);
        return Collections.unmodifiableList(result);
    }

    static synchronized Object checkpoint() {
        // Copies the map so later edits don't reach the snapshot. A null table stays null, so
        // restoring brings back the unseeded state.
        return new Snapshot(rules == null ? null : new LinkedHashMap<>(rules), frozen);
    }

    /**
     * Accepts only values from checkpoint(); anything else fails the cast. The map is copied
     * again, so one snapshot can be restored many times.
     */
    static synchronized void restore(Object value) {
        Snapshot snapshot = (Snapshot) value;
        rules = snapshot.rules == null ? null : new LinkedHashMap<>(snapshot.rules);
        frozen = snapshot.frozen;
    }

    /**
     * Returns to the unseeded, unfrozen state, so the next access reseeds the defaults.
     */
    static synchronized void resetForTests() {
        rules = null;
        frozen = false;
    }

    private static final class Snapshot {

        final Map<ResourceLocation, CloudworksPumpRule> rules;
        final boolean frozen;

        Snapshot(Map<ResourceLocation, CloudworksPumpRule> rules, boolean frozen) {
            this.rules = rules;
            this.frozen = frozen;
        }
    }
}
