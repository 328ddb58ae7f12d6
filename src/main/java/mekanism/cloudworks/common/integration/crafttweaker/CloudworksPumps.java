/*
 * Declares, removes and lists pump rules from scripts. Both add and biome pass through submit,
 * which parses the rule id, fluid, scaling and filter at call time and queues the registration.
 * They differ only in how the axis is supplied, as a Supplier that is evaluated inside the queued
 * action. For add, the axis string is parsed only then, so a malformed axis fails when the action
 * runs; biome parses the biome id at once and resolves its axis through pumpAxisForBiome later.
 * The query methods read CloudworksAPI immediately instead of queuing.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import crafttweaker.annotations.ZenRegister;
import crafttweaker.api.liquid.ILiquidStack;
import crafttweaker.api.minecraft.CraftTweakerMC;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.recipe.CloudworksPumpRule;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.FluidStack;

import stanhebben.zenscript.annotations.ZenClass;
import stanhebben.zenscript.annotations.ZenMethod;

/**
 * CraftTweaker declarations for Cloudworks pump rules.
 */
@ZenClass("mods.cloudworks.Pumps")
@ZenRegister
public final class CloudworksPumps {

    private CloudworksPumps() {
    }

    @ZenMethod
    public static void add(String id, String axis, ILiquidStack fluid, int ticks, int priority) {
        // The defaults are scaling "fixed" and filter "any", which submit upper-cases before
        // looking up the enum constants.
        add(id, axis, fluid, ticks, priority, "fixed", "any");
    }

    @ZenMethod
    public static void add(String id, String axis, ILiquidStack fluid, int ticks, int priority,
          String scaling, String filter) {
        submit(id, () -> qualified(axis), fluid, ticks, priority, scaling, filter);
    }

    @ZenMethod
    public static void biome(String id, String biome, ILiquidStack fluid, int ticks, int priority) {
        biome(id, biome, fluid, ticks, priority, "fixed", "any");
    }

    @ZenMethod
    public static void biome(String id, String biome, ILiquidStack fluid, int ticks, int priority,
          String scaling, String filter) {
        ResourceLocation biomeId = qualified(biome);
        submit(id, () -> CloudworksAPI.pumpAxisForBiome(biomeId),
              fluid, ticks, priority, scaling, filter);
    }

    private static void submit(String id, Supplier<ResourceLocation> axis, ILiquidStack fluid, int ticks,
          int priority, String scaling, String filter) {
        ResourceLocation resolvedId = qualified(id);
        // The fluid is null-checked both before and after conversion, and copy() gives the rule
        // its own FluidStack rather than the converted one.
        FluidStack output = Objects.requireNonNull(CraftTweakerMC.getLiquidStack(Objects.requireNonNull(fluid))).copy();
        // Names match case-insensitively through Locale.ROOT upper-casing; an unknown name throws
        // IllegalArgumentException from valueOf and a null one throws NullPointerException.
        CloudworksPumpRule.Scaling tier = CloudworksPumpRule.Scaling.valueOf(scaling.toUpperCase(Locale.ROOT));
        CloudworksPumpRule.Filter equipment = CloudworksPumpRule.Filter.valueOf(filter.toUpperCase(Locale.ROOT));
        CloudworksScriptAction.submit("Cloudworks pump rule " + resolvedId, () ->
              CloudworksAPI.registerPumpRule(new CloudworksPumpRule(
                    resolvedId, axis.get(), output, ticks, priority, tier, equipment)));
    }

    private static ResourceLocation qualified(String value) {
        // Requires an explicit namespace separator and at most 128 characters, so a bare "water"
        // is refused rather than given a default namespace.
        if (value == null || value.length() > 128 || !value.contains(":")) {
            throw new IllegalArgumentException("Expected a full namespaced id");
        }
        ResourceLocation location = new ResourceLocation(value);
        // Round-trips the text: if the ResourceLocation's string form differs from the input, for
        // example through upper-case letters being lowered, the id is refused.
        if (!value.equals(location.toString())) {
            throw new IllegalArgumentException("Invalid namespaced id: " + value);
        }
        return location;
    }

    @ZenMethod
    public static void remove(String id) {
        ResourceLocation resolvedId = qualified(id);
        CloudworksScriptAction.submit("Cloudworks remove pump rule " + resolvedId,
              () -> CloudworksAPI.removePumpRule(resolvedId));
    }

    @ZenMethod
    public static void removeAll() {
        // Clearing is queued like the other actions, so it removes whatever rules exist when it
        // runs, not when the line is read.
        CloudworksScriptAction.submit("Cloudworks clear pump rules", CloudworksAPI::clearPumpRules);
    }

    @ZenMethod
    public static String[] getAxes() {
        return CloudworksAPI.pumpEnvironmentAxes().toArray(new String[0]);
    }

    @ZenMethod
    public static String[] getRuleIds() {
        return CloudworksAPI.pumpRuleIds().toArray(new String[0]);
    }

    @ZenMethod
    public static String axisForBiome(String biome) {
        // Resolves immediately rather than through an action and returns the axis id as text.
        return CloudworksAPI.pumpAxisForBiome(qualified(biome)).toString();
    }
}
