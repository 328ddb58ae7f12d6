/*
 * Describes nutritional recipes as a batch that takes a single item and produces a gas.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.machines.NutritionalRecipe;
import mekanism.common.recipe.outputs.GasOutput;

public final class CloudworksNutritionalRecipeAdapter extends
      CloudworksNativeRecipeAdapter<NutritionalRecipe> {
    public CloudworksNutritionalRecipeAdapter(Map<ItemStackInput, ? extends NutritionalRecipe> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(NutritionalRecipe recipe) {
        // The item input gets no tag, and the recipe's gas output is passed on as it is.
        return new CloudworksRecipeBatch()
              .item(recipe.getInput().ingredient)
              .output(recipe.getOutput().output);
    }
}
