/*
 * Describes each gas-fuel generator recipe as a batch that consumes its input gas stack at the
 * stack's own amount and yields the recipe's energy output; the base adapter handles freezing and
 * ordering.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.GasStackFuelToEnergyRecipe;
import mekanism.common.recipe.inputs.GasInput;
import mekanism.common.recipe.outputs.EnergyOutput;

public final class CloudworksGasGeneratorAdapter extends
      CloudworksNativeRecipeAdapter<GasStackFuelToEnergyRecipe> {

    public CloudworksGasGeneratorAdapter(
          Map<GasInput, ? extends GasStackFuelToEnergyRecipe> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(GasStackFuelToEnergyRecipe recipe) {
        return new CloudworksRecipeBatch()
              .gas(recipe.getInput().ingredient, recipe.getInput().ingredient.amount)
              .energy(recipe.getOutput().energyOutput);
    }
}
