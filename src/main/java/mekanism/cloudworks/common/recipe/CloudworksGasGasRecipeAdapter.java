/*
 * Describes an Isotopic Centrifuge recipe as a batch with one gas input and one gas output, after
 * the constructor passes the gas-keyed recipe map to the shared native adapter base.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.GasInput;
import mekanism.common.recipe.machines.IsotopicRecipe;
import mekanism.common.recipe.outputs.GasOutput;

/** Maps Isotopic Centrifuge gas-to-gas recipes at Mek's exact gas cost. */
public final class CloudworksGasGasRecipeAdapter extends CloudworksNativeRecipeAdapter<IsotopicRecipe> {

    public CloudworksGasGasRecipeAdapter(Map<GasInput, ? extends IsotopicRecipe> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(IsotopicRecipe recipe) {
        // The gas is passed with its own amount, so the batch records the recipe's exact
        // ingredient cost.
        return new CloudworksRecipeBatch()
              .gas(recipe.getInput().ingredient, recipe.getInput().ingredient.amount)
              .output(recipe.getOutput().output);
    }
}
