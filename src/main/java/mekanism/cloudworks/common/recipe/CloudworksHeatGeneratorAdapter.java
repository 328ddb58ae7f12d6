/*
 * Estimates a heat generator's output from lava cards, the nether environment and active burning,
 * and freezes that value into a heat plan scaled by the number of operations.
 */
package mekanism.cloudworks.common.recipe;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.module.CloudworksMachineContext;
import mekanism.common.config.MekanismConfig;

public final class CloudworksHeatGeneratorAdapter implements CloudworksEnergyGenerator {

    private static final double EFFICIENCY = 0.5;

    public static double output(CloudworksGenerationContext context, boolean burning) {
        double lava = MekanismConfig.current().generators.heatGenerationLava.val();
        double nether = MekanismConfig.current().generators.heatGenerationNether.val();
        double active = MekanismConfig.current().generators.heatGeneration.val();
        // Negative sums are clamped to 0, and a non-finite or zero sum returns 0 below.
        double heat = Math.max(0, lava * context.lavaHeatCards()
              + (context.netherEnvironment() ? nether : 0D) + (burning ? active : 0D));
        if (heat <= 0 || !Double.isFinite(heat)) {
            return 0D;
        }
        double ambient = 300D;
        // For example, heat 100 gives an equilibrium of 300 + 200 = 500 and an output of 100 × (1
        // − 300/500) = 40, which is then capped at active + 7 × lava + nether.
        double equilibrium = ambient + heat / EFFICIENCY;
        double output = heat * Math.max(0, 1D - ambient / equilibrium);
        double cap = active + 7 * lava + nether;
        return Math.max(0, Math.min(cap, output));
    }

    @Override
    public CloudworksGenerationPlan freeze(CloudworksMachineContext node, int operations,
          CloudworksGenerationContext context) {
        // Freezing always assumes the generator is not burning and counts at least one operation.
        return CloudworksGenerationPlan.heat(output(context, false) * Math.max(1, operations));
    }
}
