/*
 * Turns a machine adapter's recipe specs into frozen recipe entries. Each spec is replayed onto a
 * fresh CloudworksRecipeBatch and frozen, all inside the supplier handed to
 * CloudworksFrozenRecipeView.capture. The supplier returns null instead of a partial list when the
 * adapter returns no list, a spec is null, or any batch fails to freeze. One bad spec therefore
 * discards the whole list.
 */
package mekanism.cloudworks.common.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;

/**
 * Compiles the recipe specs of a machine adapter into a frozen recipe view.
 */
public final class CloudworksRecipeCompiler {

    private CloudworksRecipeCompiler() {
    }

    public static Optional<CloudworksFrozenRecipeView> capture(CloudworksMachineAdapter adapter,
            CloudworksMachineRegistration registration) {
        return CloudworksFrozenRecipeView.capture(() -> {
            // Called inside the supplier, so the adapter runs whenever capture invokes it.
            List<CloudworksRecipeSpec> specs = adapter.freeze(registration);
            if (specs == null) {
                return null;
            }
            List<CloudworksFrozenRecipeView.Entry> entries = new ArrayList<>(specs.size());
            for (CloudworksRecipeSpec spec : specs) {
                if (spec == null) {
                    return null;
                }
                CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
                for (CloudworksRecipeSpec.Ingredient input : spec.inputs()) {
                    // The final flag separates consumed inputs (false) from configuration
                    // templates (true).
                    batch.matcher(input.matcher(), input.amount(), input.port(), false);
                }
                for (CloudworksRecipeSpec.Ingredient template : spec.configuration()) {
                    batch.matcher(template.matcher(), template.amount(), template.port(), true);
                }
                for (CloudworksRecipeSpec.Output output : spec.outputs()) {
                    // Scalable outputs go through output(); the rest go through unscaledOutput().
                    if (output.scalable()) {
                        batch.output(output.descriptor(), output.amount(), output.port());
                    } else {
                        batch.unscaledOutput(output.descriptor(), output.amount(), output.port());
                    }
                }
                for (CloudworksRecipeSpec.Output output : spec.chanceOutputs()) {
                    batch.chanceOutput(output.descriptor(), output.amount(), output.chance(), output.port());
                }
                if (!spec.choiceOutputs().isEmpty()) {
                    batch.chooseResourceOutput(spec.choiceOutputs(), spec.choiceAmount());
                }
                if (spec.sunlightRequired()) {
                    batch.requireSunlight();
                }
                // A negative decay amount means no decay, while zero is still passed on.
                if (spec.decayAmount() >= 0) {
                    batch.decay(spec.decayAmount());
                }
                // A spec with the multiplier disabled marks the whole batch unscaled, on top of
                // the per-output choice made above.
                if (!spec.outputMultiplierEnabled()) {
                    batch.unscaledOutputs();
                }
                // Energy values are applied only when positive; zero or negative leaves the batch
                // as built.
                if (spec.extraEnergyPerTick() > 0) {
                    batch.extraEnergy(spec.extraEnergyPerTick());
                }
                if (spec.energyPerOperation() > 0) {
                    batch.energy(spec.energyPerOperation());
                }
                Optional<CloudworksRecipeBatch.FrozenView> frozen = batch.freeze();
                if (!frozen.isPresent()) {
                    return null;
                }
                // Ids that are wholly native_ followed by digits get an empty identity. For
                // example, native_12 becomes "" while cloudworks:sps keeps its id.
                String identity = spec.id().matches("native_[0-9]+") ? ""
                        : spec.id();
                entries.add(new CloudworksFrozenRecipeView.Entry(frozen.get(), spec.duration(),
                        identity, spec));
            }
            return entries;
        });
    }
}
