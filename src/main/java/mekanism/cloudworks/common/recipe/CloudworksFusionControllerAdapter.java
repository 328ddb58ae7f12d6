/*
 * Exposes the fusion controller as a machine adapter whose frozen recipe specs and thermal plan
 * both come from one fusion reactor recipe adapter. That adapter is built once at construction
 * from the constant 2 and the cooled flag, so the controller freezes and plans exactly as that
 * adapter does.
 */
package mekanism.cloudworks.common.recipe;

import java.util.List;

import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.machine.CloudworksThermalPlan;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;

/**
 * Machine adapter for the fusion controller, delegating to the fusion reactor recipe adapter.
 */
public final class CloudworksFusionControllerAdapter implements CloudworksMachineAdapter {

    private final CloudworksFusionReactorRecipeAdapter defaults;

    public CloudworksFusionControllerAdapter(boolean cooled) {
        defaults = new CloudworksFusionReactorRecipeAdapter(2, cooled);
    }

    @Override
    public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
        return defaults.freeze(registration);
    }

    @Override
    public CloudworksThermalPlan thermalPlan() {
        return defaults.thermalPlan();
    }
}
