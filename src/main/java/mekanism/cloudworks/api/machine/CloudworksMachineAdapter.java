/*
 * Declares a single-method contract turning a machine registration into recipe specs, defaulting
 * to no thermal plan and no environment node.
 */
package mekanism.cloudworks.api.machine;

import java.util.List;

import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;

@FunctionalInterface
public interface CloudworksMachineAdapter {
    List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration);

    default CloudworksThermalPlan thermalPlan() { return null; }
    default boolean requiresEnvironmentNode() { return false; }
}
