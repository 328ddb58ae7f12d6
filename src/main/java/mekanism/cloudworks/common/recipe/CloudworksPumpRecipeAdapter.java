/*
 * Exposes the pump rule table as a machine adapter for one tier's process count. It always asks
 * for an environment node and emits the unfiltered recipe set.
 */
package mekanism.cloudworks.common.recipe;

import java.util.List;

import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;

public final class CloudworksPumpRecipeAdapter implements CloudworksMachineAdapter {

    private final int processes;

    public CloudworksPumpRecipeAdapter(int processes) {
        this.processes = processes;
    }

    @Override
    public boolean requiresEnvironmentNode() {
        return true;
    }

    public int processes() {
        return processes;
    }

    @Override
    public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
        // Passing false as the filter flag drops rules marked WITH and keeps WITHOUT and ANY
        // rules, so the seeded heavy water rule is left out.
        return CloudworksPumpRecipes.recipes(processes, false);
    }
}
