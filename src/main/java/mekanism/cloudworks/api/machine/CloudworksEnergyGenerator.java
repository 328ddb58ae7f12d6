/*
 * Declares a single-method contract that turns a machine context, a batch size and a generation
 * context into a generation plan.
 */
package mekanism.cloudworks.api.machine;

import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.module.CloudworksMachineContext;

/** Generation contract producing a plan for a machine context. */
@FunctionalInterface
public interface CloudworksEnergyGenerator {
    CloudworksGenerationPlan freeze(CloudworksMachineContext machine, int batchSize,
          CloudworksGenerationContext context);
}
