/*
 * Builds a solar generation plan from the configured peak of the basic or advanced generator. The
 * peak is cut to a fifth in rain or thunder and multiplied by the operation count.
 */
package mekanism.cloudworks.common.recipe;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.module.CloudworksMachineContext;
import mekanism.common.config.MekanismConfig;

public final class CloudworksSolarGeneratorAdapter implements CloudworksEnergyGenerator {

    private final boolean advanced;

    public CloudworksSolarGeneratorAdapter(boolean advanced) {
        this.advanced = advanced;
    }

    @Override
    public CloudworksGenerationPlan freeze(CloudworksMachineContext node, int operations,
            CloudworksGenerationContext context) {
        double peak = advanced ? MekanismConfig.current().generators.advancedSolarGeneration.val()
                : MekanismConfig.current().generators.solarGeneration.val();
        // Rain and thunder share one 0.2 factor that is never applied twice. For example, a peak
        // of 100 in a storm gives 20, and times 3 operations gives 60.
        if (context.rainEnvironment() || context.thunderEnvironment()) {
            peak *= 0.2;
        }
        // A negative configured peak is clamped to zero before multiplying.
        return CloudworksGenerationPlan.solar(Math.max(0d, peak) * operations);
    }
}
