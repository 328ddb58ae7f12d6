/*
 * Provides the script-facing entry points for declaring Cloudworks machines: registration, profile
 * updates, aliases, recipes and constant generators. Recipes are checked as they are declared and
 * buffered in a static list of per-machine groups; finish later turns each non-empty group into a
 * single adapter, registers it and empties the buffer. Most entry points first require a machine
 * that is registered and is not an alias. Recipe additions and removals therefore only take effect
 * if they happen before finish.
 */
package mekanism.cloudworks.common.integration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.CloudworksMachineInfo;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;

import net.minecraft.item.ItemStack;

public final class CloudworksScriptMachines {

    /**
     * Pending recipe groups, in the order their machines were first seen. finish clears the list
     * even when it fails.
     */
    private static final List<RecipeGroup> RECIPES = new ArrayList<>();

    private CloudworksScriptMachines() {
    }

    public static void register(ItemStack machine, MachineExecutionProfile profile, MachineSlotLayout slots) {
        CloudworksAPI.registerMachine(
              CloudworksMachineDefinition.deferred(machine, profile, slots, MachineIdentityPolicy.exactNbt()));
    }

    public static void profile(ItemStack machine, MachineExecutionProfile profile) {
        CloudworksMachineInfo info = requireRegisteredNonAlias(machine, "Profile requires a registered non-alias machine");
        CloudworksAPI.updateMachineProfile(info.machine(), profile);
    }

    /**
     * The target must itself be a non-alias, so aliases can never point at other aliases, and an
     * alias stack that is already registered is rejected.
     */
    public static void registerFrom(ItemStack alias, ItemStack target, MachineExecutionProfile profile) {
        requireRegisteredNonAlias(target, "Template requires a registered non-alias machine");
        if (CloudworksAPI.machineInfo(alias).registered()) {
            throw new IllegalArgumentException("Machine already registered");
        }
        CloudworksAPI.registerMachineFrom(alias, target, profile);
    }

    public static void recipe(ItemStack machine, CloudworksRecipeSpec recipe) {
        CloudworksMachineInfo info = requireRegisteredNonAlias(machine, "Recipes require a registered non-alias machine");
        CloudworksThermalPlan thermal = info.thermal();
        // Among thermal machines only evaporation accepts script recipes, and those recipes may
        // carry neither processing energy nor fuel energy.
        if (thermal != null && thermal.kind != CloudworksThermalPlan.Kind.EVAPORATION) {
            throw new IllegalArgumentException("This thermal machine owns a fixed resource contract; use an independent script machine");
        }
        if (thermal != null && (recipe.extraEnergyPerTick() != 0 || recipe.energyPerOperation() != 0)) {
            throw new IllegalArgumentException("Evaporation recipes are driven by heat, not electric processing or fuel generation");
        }
        // The group is created before the duplicate and validation checks, so a rejected first
        // recipe leaves an empty group behind, which finish skips.
        RecipeGroup group = recipes(machine);
        if (group.entries.containsKey(recipe.id())) {
            throw new IllegalArgumentException("Duplicate cloud recipe: " + recipe.id());
        }
        // A fuel contract, meaning energyPerOperation above zero, must last exactly one tick with
        // no extra energy; a fuel recipe with duration 20 is rejected here.
        if (recipe.energyPerOperation() > 0 && (recipe.duration() != 1 || recipe.extraEnergyPerTick() != 0)) {
            throw new IllegalArgumentException("Fuel contracts must have one tick and no processing energy");
        }
        // Validating a one-recipe adapter makes a bad recipe fail at declaration time rather than
        // inside finish.
        CloudworksScriptRecipeAdapter adapter = new CloudworksScriptRecipeAdapter(Collections.singletonList(recipe));
        CloudworksAPI.validateMachineAdapter(machine, adapter);
        group.entries.put(recipe.id(), recipe);
    }

    /**
     * Only pending recipes are affected: a missing group or an unknown id does nothing, and
     * adapters that are already registered stay in place.
     */
    public static void removeRecipe(ItemStack machine, String id) {
        requireRegisteredNonAlias(machine, "Recipes require a registered non-alias machine");
        RecipeGroup group = findRecipes(machine);
        if (group != null) {
            group.entries.remove(id);
        }
    }

    /**
     * Unlike removeRecipe, this also clears adapters already registered for the machine, not just
     * the pending entries.
     */
    public static void removeAllRecipes(ItemStack machine) {
        CloudworksMachineInfo info = requireRegisteredNonAlias(machine, "Cannot clear an unregistered or alias machine");
        CloudworksThermalPlan thermal = info.thermal();
        if (thermal != null && thermal.kind != CloudworksThermalPlan.Kind.EVAPORATION) {
            throw new IllegalArgumentException("Fixed thermal contracts cannot be removed as ordinary recipes");
        }
        RecipeGroup group = findRecipes(machine);
        if (group != null) {
            group.entries.clear();
        }
        CloudworksAPI.clearMachineAdapters(machine);
    }

    /**
     * If a group throws, the groups after it are never registered, because the finally block drops
     * every pending group.
     */
    public static void finish() {
        try {
            for (RecipeGroup group : RECIPES) {
                if (group.entries.isEmpty()) {
                    continue;
                }
                List<CloudworksRecipeSpec> recipes = new ArrayList<>(group.entries.values());
                // Fuel starts out true when the machine already has an energy generator; for
                // example, a constant generator plus one recipe with zero energyPerOperation
                // counts as mixed and throws.
                boolean fuel = CloudworksAPI.machineInfo(group.machine).hasEnergyGenerator();
                boolean processing = false;
                for (CloudworksRecipeSpec recipe : recipes) {
                    fuel |= recipe.energyPerOperation() > 0L;
                    processing |= recipe.energyPerOperation() == 0L;
                }
                if (fuel && processing) {
                    throw new IllegalArgumentException("Mixed processing and generation contracts: " + group.machine);
                }
                CloudworksMachineAdapter adapter = new CloudworksScriptRecipeAdapter(recipes);
                CloudworksAPI.validateMachineAdapter(group.machine, adapter);
                CloudworksAPI.registerMachineAdapter(group.machine, adapter);
            }
        } finally {
            RECIPES.clear();
        }
    }

    public static void validate(ItemStack machine, CloudworksMachineAdapter adapter) {
        CloudworksAPI.validateMachineAdapter(machine, adapter);
    }

    public static void validate(MachineSlotLayout slots, CloudworksMachineAdapter adapter) {
        CloudworksAPI.validateMachineAdapter(slots, adapter);
    }

    /**
     * Allowed only on a non-thermal machine that has no recipe types, no adapters and no pending
     * recipes, and only with a finite, non-negative rate.
     */
    public static void constantGenerator(ItemStack machine, double energyPerTick) {
        CloudworksMachineInfo info = requireRegisteredNonAlias(machine, "Generation requires a registered non-alias machine");
        RecipeGroup pendingRecipes = findRecipes(machine);
        if (!info.recipeTypes().isEmpty() || info.adapterCount() != 0 || pendingRecipes != null && !pendingRecipes.entries.isEmpty()) {
            throw new IllegalArgumentException("Constant generation requires an empty recipe machine");
        }
        if (info.thermal() != null) {
            throw new IllegalArgumentException("Thermal machines settle generation through their heat system");
        }
        if (!Double.isFinite(energyPerTick) || energyPerTick < 0.0) {
            throw new IllegalArgumentException("Invalid constant generation");
        }
        CloudworksGenerationPlan.constant(energyPerTick);
        // The output scales with the elapsed ticks: 5.0 per tick over 20 ticks gives
        // constant(100.0).
        CloudworksEnergyGenerator generator = (node, ticks, context) ->
              CloudworksGenerationPlan.constant(energyPerTick * ticks);
        CloudworksAPI.registerEnergyGenerator(machine, generator);
    }

    /**
     * Throws with the caller's message when the machine is unregistered or when its aliasTarget
     * fails func_190926_b.
     */
    private static CloudworksMachineInfo requireRegisteredNonAlias(ItemStack machine, String message) {
        CloudworksMachineInfo info = CloudworksAPI.machineInfo(machine);
        if (!info.registered() || !info.aliasTarget().func_190926_b()) {
            throw new IllegalArgumentException(message);
        }
        return info;
    }

    /**
     * Returns the existing group for the machine, or appends a new one so that finish handles it
     * in first-seen order.
     */
    private static RecipeGroup recipes(ItemStack machine) {
        RecipeGroup group = findRecipes(machine);
        if (group != null) {
            return group;
        }
        group = new RecipeGroup(machine);
        RECIPES.add(group);
        return group;
    }

    /**
     * A linear search using same; returns null when no group matches.
     */
    private static RecipeGroup findRecipes(ItemStack machine) {
        for (RecipeGroup group : RECIPES) {
            if (same(group.machine, machine)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Both func_179545_c and func_77970_a must hold for the two stacks to map to the same group.
     */
    private static boolean same(ItemStack left, ItemStack right) {
        return ItemStack.func_179545_c(left, right) && ItemStack.func_77970_a(left, right);
    }

    /**
     * The entries map is keyed by recipe id and keeps declaration order, and finish builds the
     * adapter's recipe list in that order.
     */
    private static final class RecipeGroup {
        final ItemStack machine;
        final Map<String, CloudworksRecipeSpec> entries = new LinkedHashMap<>();

        RecipeGroup(ItemStack machine) {
            this.machine = machine.func_77946_l();
            this.machine.func_190920_e(1);
        }
    }
}
