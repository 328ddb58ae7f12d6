/*
 * Describes a Chemical Crystallizer recipe as a batch with one gas input and one item output,
 * after the constructor passes the gas-keyed recipe map to the shared native adapter base.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.GasInput;
import mekanism.common.recipe.machines.CrystallizerRecipe;
import mekanism.common.recipe.outputs.ItemStackOutput;

/** Maps a Chemical Crystallizer's exact gas cost and output item. */
public final class CloudworksGasItemRecipeAdapter
      extends CloudworksNativeRecipeAdapter<CrystallizerRecipe> {

    public CloudworksGasItemRecipeAdapter(Map<GasInput, ? extends CrystallizerRecipe> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(CrystallizerRecipe recipe) {
        // The amount is read from the ingredient gas itself, so it matches the recipe's exact
        // cost.
        return new CloudworksRecipeBatch()
              .gas(recipe.getInput().ingredient, recipe.getInput().ingredient.amount)
              .output(recipe.getOutput().output);
    }
}
