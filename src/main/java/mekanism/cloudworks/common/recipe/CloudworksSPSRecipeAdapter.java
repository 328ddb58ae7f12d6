/*
 * Provides one fixed, power-driven recipe that turns one unit of polonium gas into one unit of
 * antimatter, with duration 1 and unscaled output.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Collections;
import java.util.List;

import mekanism.api.gas.GasStack;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.common.MekanismFluids;

public final class CloudworksSPSRecipeAdapter implements CloudworksMachineAdapter {

    public CloudworksSPSRecipeAdapter(int ticks) {
        // Rejects tick counts below 1, so 0 or a negative value throws.
        if (ticks < 1) {
            throw new IllegalArgumentException("Invalid SPS compatibility duration");
        }
    }

    @Override
    public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
        // The registration is not consulted, so every machine gets the same cloudworks:sps spec.
        return Collections.singletonList(CloudworksRecipeSpec.builder("cloudworks:sps").duration(1)
                .input(QIOResourceCodecs.gas(new GasStack(MekanismFluids.Polonium, 1)),
                        1, "gas_input")
                .unscaledOutput(QIOResourceCodecs.gas(new GasStack(MekanismFluids.Antimatter, 1)),
                        1, "gas_output")
                .powerDriven(1_000_000d, 1_000).build());
    }
}
