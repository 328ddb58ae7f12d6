/*
 * Lets scripts declare machines as energy producers: constant adds a fixed per-tick generator,
 * while fuel builds a one-tick recipe spec whose operations yield a set amount of energy. Both
 * normalize the machine through CloudworksMachines.stack and check their numbers when the script
 * line runs, so a bad declaration fails at once. Only the registration itself is wrapped in a
 * lambda and passed to CloudworksScriptAction.submit.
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
 * CraftTweaker energy-production declarations.
 */
@ZenClass("mods.cloudworks.Generators")
@ZenRegister
public final class CloudworksGenerators {

    private CloudworksGenerators() {
    }

    /**
     * Generates a fixed amount of energy per tick.
     */
    @ZenMethod
    public static void constant(IItemStack machine, double joulesPerTick) {
        ItemStack stack = CloudworksMachines.stack(machine);
        // isFinite rejects NaN and both infinities, and the sign check rejects negatives, but zero
        // passes here; fuel instead demands a strictly positive amount.
        if (!Double.isFinite(joulesPerTick) || joulesPerTick < 0) {
            throw new IllegalArgumentException("Invalid constant generation");
        }
        CloudworksScriptAction.submit("Cloudworks constant generation on " + stack,
              () -> CloudworksScriptMachines.constantGenerator(stack, joulesPerTick));
    }

    /**
     * Generates energy by consuming the given inputs once per single-tick operation.
     */
    @ZenMethod
    public static void fuel(IItemStack machine, String name, CloudworksResources[] inputs, CloudworksResources[] outputs,
          double joulesPerOperation) {
        ItemStack stack = CloudworksMachines.stack(machine);
        // outputs may be an empty array, for a fuel that leaves nothing behind, but not null,
        // whereas at least one input is required.
        if (inputs == null || inputs.length == 0 || outputs == null) {
            throw new IllegalArgumentException("Fuel generation requires inputs and an output array");
        }
        if (!Double.isFinite(joulesPerOperation) || joulesPerOperation <= 0) {
            throw new IllegalArgumentException("Fuel generation requires positive finite energy");
        }
        CloudworksRecipeSpec.Builder builder
              = CloudworksRecipeSpec.builder(name).duration(1).energyPerOperation(joulesPerOperation);
        for (CloudworksResources input : inputs) {
            // Each input becomes a matcher that accepts any of its alternatives, with an empty
            // port string; outputs below go through single() instead.
            builder.matcher(CloudworksResourceMatcher.alternatives(input.alternatives), input.amount, "");
        }
        for (CloudworksResources output : outputs) {
            builder.output(output.single(), output.amount, "");
        }
        CloudworksRecipeSpec spec = builder.build();
        CloudworksScriptAction.submit("Cloudworks fuel " + name + " on " + stack,
              () -> CloudworksScriptMachines.recipe(stack, spec));
    }
}
