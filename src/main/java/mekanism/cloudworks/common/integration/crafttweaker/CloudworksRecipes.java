/*
 * Gives scripts a fluent, single-use recipe builder. create validates the id and duration and
 * starts a CloudworksRecipeSpec.Builder; each chained call forwards to that builder after
 * mutable() confirms register has not yet run. register builds the spec, sets submitted and queues
 * the recipe for one machine, so a second register or any later edit throws IllegalStateException.
 * The static remove methods need no builder and queue removals against a normalized machine.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import crafttweaker.annotations.ZenRegister;
import crafttweaker.api.item.IItemStack;

import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.api.recipe.CloudworksResourceMatcher;
import mekanism.cloudworks.common.integration.CloudworksScriptMachines;

import net.minecraft.item.ItemStack;

import stanhebben.zenscript.annotations.ZenClass;
import stanhebben.zenscript.annotations.ZenMethod;

/**
 * CraftTweaker recipe builder for Cloudworks machines.
 *
 * <p>Once {@code register} has been called the builder can no longer be edited.</p>
 */
@ZenClass("mods.cloudworks.Recipes")
@ZenRegister
public final class CloudworksRecipes {

    private final String id;
    private final int ticks;
    private final CloudworksRecipeSpec.Builder recipe;
    /**
     * Set only by register; once true, mutable() makes every editing method and register itself
     * throw.
     */
    private boolean submitted;

    private CloudworksRecipes(String id, int ticks) {
        // A blank id such as "  " or a duration below 1 tick is refused before any builder is
        // created.
        if (id == null || id.trim().isEmpty() || ticks < 1) {
            throw new IllegalArgumentException("Invalid recipe id or duration");
        }
        this.id = id;
        this.ticks = ticks;
        this.recipe = CloudworksRecipeSpec.builder(id).duration(ticks);
    }

    @ZenMethod
    public static CloudworksRecipes create(String id, int ticks) {
        return new CloudworksRecipes(id, ticks);
    }

    private void mutable() {
        if (submitted) {
            throw new IllegalStateException("Recipe builder has already been submitted");
        }
    }

    @ZenMethod
    public CloudworksRecipes input(CloudworksResources resource) {
        // The overloads without a port pass an empty port string.
        return input(resource, "");
    }

    @ZenMethod
    public CloudworksRecipes input(CloudworksResources resource, String port) {
        mutable();
        // The input accepts any of the resource's alternatives, while the output methods use
        // single().
        recipe.matcher(CloudworksResourceMatcher.alternatives(resource.alternatives), resource.amount, port);
        return this;
    }

    @ZenMethod
    public CloudworksRecipes output(CloudworksResources resource) {
        return output(resource, "");
    }

    @ZenMethod
    public CloudworksRecipes output(CloudworksResources resource, String port) {
        mutable();
        recipe.output(resource.single(), resource.amount, port);
        return this;
    }

    @ZenMethod
    public CloudworksRecipes unscaledOutput(CloudworksResources resource) {
        return unscaledOutput(resource, "");
    }

    @ZenMethod
    public CloudworksRecipes unscaledOutput(CloudworksResources resource, String port) {
        mutable();
        recipe.unscaledOutput(resource.single(), resource.amount, port);
        return this;
    }

    @ZenMethod
    public CloudworksRecipes unscaledOutputs() {
        mutable();
        recipe.unscaledOutputs();
        return this;
    }

    @ZenMethod
    public CloudworksRecipes chanceOutput(CloudworksResources resource, double probability) {
        mutable();
        recipe.chanceOutput(resource.single(), resource.amount, probability, "");
        return this;
    }

    @ZenMethod
    public CloudworksRecipes template(CloudworksResources data, String port) {
        mutable();
        recipe.configuration(data.single(), port);
        return this;
    }

    @ZenMethod
    public CloudworksRecipes energy(double extraJoulesPerTick) {
        mutable();
        recipe.extraEnergyPerTick(extraJoulesPerTick);
        return this;
    }

    @ZenMethod
    public CloudworksRecipes sunlight() {
        mutable();
        recipe.requireSunlight();
        return this;
    }

    @ZenMethod
    public CloudworksRecipes operationsPerCycle(int operations) {
        mutable();
        recipe.operationsPerCycle(operations);
        return this;
    }

    @ZenMethod
    public CloudworksRecipes powerDriven(double joulesPerOperation, int operationsPerEndpoint) {
        mutable();
        recipe.powerDriven(joulesPerOperation, operationsPerEndpoint);
        return this;
    }

    @ZenMethod
    public CloudworksRecipes prepaidFuel(CloudworksResources prepaidFuel, int units, double joulesPerUnit) {
        mutable();
        // joulesPerUnit is set as the builder's energyPerOperation, the same setting fuel
        // generation uses for its per-operation energy.
        recipe.prepaidFuel(prepaidFuel.single(), units).energyPerOperation(joulesPerUnit);
        return this;
    }

    @ZenMethod
    public CloudworksRecipes secondaryFuelInputs(boolean gas, boolean fluid) {
        mutable();
        // Each flag is applied separately; false only skips the corresponding builder call.
        if (gas) {
            recipe.secondaryGasInputs();
        }
        if (fluid) {
            recipe.secondaryFluidInputs();
        }
        return this;
    }

    /**
     * Builds the recipe and submits it for the given machine; the builder is locked afterwards.
     */
    @ZenMethod
    public void register(IItemStack machine) {
        // The machine is normalized and the spec built before submitted is set, so if either
        // throws the builder stays editable and register can be called again.
        mutable();
        ItemStack stack = CloudworksMachines.stack(machine);
        CloudworksRecipeSpec spec = recipe.build();
        submitted = true;
        CloudworksScriptAction.submit("Cloudworks recipe " + id + " on " + stack,
              () -> CloudworksScriptMachines.recipe(stack, spec));
    }

    @ZenMethod
    public static void remove(IItemStack machine, String recipeId) {
        ItemStack stack = CloudworksMachines.stack(machine);
        // Removal is queued against the normalized machine; recipeId is not checked here.
        CloudworksScriptAction.submit("Cloudworks remove recipe " + recipeId + " on " + stack,
              () -> CloudworksScriptMachines.removeRecipe(stack, recipeId));
    }

    @ZenMethod
    public static void removeAll(IItemStack machine) {
        ItemStack stack = CloudworksMachines.stack(machine);
        CloudworksScriptAction.submit("Cloudworks remove all resource recipes on " + stack,
              () -> CloudworksScriptMachines.removeAllRecipes(stack));
    }

}
