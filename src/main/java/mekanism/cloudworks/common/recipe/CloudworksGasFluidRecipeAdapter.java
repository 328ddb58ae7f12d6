/*
 * Describes a Chemical Washer recipe as a batch with a gas input, a fluid input and a gas output,
 * after the constructor passes the gas-and-fluid-keyed recipe map to the shared native adapter
 * base.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.GasAndFluidInput;
import mekanism.common.recipe.machines.WasherRecipe;
import mekanism.common.recipe.outputs.GasOutput;

/** Maps a Chemical Washer's exact gas, fluid, and processed-gas tuple. */
public final class CloudworksGasFluidRecipeAdapter extends CloudworksNativeRecipeAdapter<WasherRecipe> {

    public CloudworksGasFluidRecipeAdapter(Map<GasAndFluidInput, ? extends WasherRecipe> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(WasherRecipe recipe) {
        // The gas cost is the ingredient gas's own amount, while the fluid goes in without one.
        return new CloudworksRecipeBatch()
              .gas(recipe.getInput().ingredientGas, recipe.getInput().ingredientGas.amount)
              .fluid(recipe.getInput().ingredientFluid)
              .output(recipe.getOutput().output);
    }
}
