/*
 * Freezes ambient gas recipes into specs. Each recipe's integer input is read as a dimension id.
 * Recipes are skipped when that dimension is unregistered or when its provider type maps to no
 * environment axis. Each remaining recipe becomes a chance-output spec tied to its axis, and the
 * list is sorted by spec id and returned read-only.
 */
package mekanism.cloudworks.common.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mekanism.cloudworks.api.environment.DimensionAxes;
import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.common.recipe.inputs.IntegerInput;
import mekanism.common.recipe.machines.AmbientGasRecipe;
import mekanism.common.recipe.outputs.ChanceGasOutput;

import net.minecraftforge.common.DimensionManager;

public final class CloudworksAmbientGasRecipeAdapter implements CloudworksMachineAdapter {

    private final Map<IntegerInput, ? extends AmbientGasRecipe> recipes;

    public CloudworksAmbientGasRecipeAdapter(
            final Map<IntegerInput, ? extends AmbientGasRecipe> recipes) {
        this.recipes = Objects.requireNonNull(recipes);
    }

    @Override
    public List<CloudworksRecipeSpec> freeze(final CloudworksMachineRegistration registration) {
        final List<CloudworksRecipeSpec> result = new ArrayList<>();
        for (final AmbientGasRecipe recipe : this.recipes.values()) {
            // The ingredient is a dimension id and also becomes part of the spec id; for example,
            // dimension 7 gives "ambient_7".
            final int nativeDimension = recipe.getInput().ingredient;
            if (!DimensionManager.isDimensionRegistered(nativeDimension)) {
                continue;
            }
            final EnvironmentAxis axis =
                    DimensionAxes.byType(DimensionManager.getProviderType(nativeDimension));
            if (axis == null) {
                continue;
            }
            // The batch has no inputs, only a chance output and a duration argument of 0. The
            // environment axis is then added by rebuilding the spec under the same id.
            final CloudworksRecipeSpec base = new CloudworksRecipeBatch()
                    .chanceOutput(recipe.getOutput().getMaxOutput(), recipe.getOutput().primaryChance)
                    .specification("ambient_" + nativeDimension, 0);
            result.add(base.toBuilder(base.id()).environmentAxis(axis.id()).build());
        }
        // Sorting makes the result independent of the recipe map's iteration order.
        result.sort(Comparator.comparing(CloudworksRecipeSpec::id));
        return Collections.unmodifiableList(result);
    }
}
