/*
 * Describes each pressurized reaction recipe as a batch that takes its item, fluid and gas inputs,
 * with the gas at its own amount, and yields an item output, a gas output and extra energy; the
 * recipe's own tick count sets the duration.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.PressurizedInput;
import mekanism.common.recipe.machines.PressurizedRecipe;
import mekanism.common.recipe.outputs.PressurizedOutput;

public final class CloudworksPressurizedRecipeAdapter extends
      CloudworksNativeRecipeAdapter<PressurizedRecipe> {

    public CloudworksPressurizedRecipeAdapter(
          Map<PressurizedInput, ? extends PressurizedRecipe> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(PressurizedRecipe recipe) {
        return new CloudworksRecipeBatch()
              .item(recipe.getInput().getSolid())
              .fluid(recipe.getInput().getFluid())
              .gas(recipe.getInput().getGas(), recipe.getInput().getGas().amount)
              .output(recipe.getOutput().getItemOutput())
              .output(recipe.getOutput().getGasOutput())
              .extraEnergy(recipe.extraEnergy);
    }

    @Override
    protected int duration(PressurizedRecipe recipe, int fallback) {
        // The fallback is ignored, so the recipe's ticks always set the duration.
        return recipe.ticks;
    }
}
