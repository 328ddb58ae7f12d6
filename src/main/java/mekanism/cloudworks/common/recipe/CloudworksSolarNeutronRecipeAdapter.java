/*
 * Converts solar neutron recipes into batch descriptions that require sunlight, consume the input
 * gas at its stack amount and produce the recipe's gas output, with no extra energy or custom
 * duration set.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.GasInput;
import mekanism.common.recipe.machines.SolarNeutronRecipe;
import mekanism.common.recipe.outputs.GasOutput;

public final class CloudworksSolarNeutronRecipeAdapter extends CloudworksNativeRecipeAdapter<SolarNeutronRecipe> {
    public CloudworksSolarNeutronRecipeAdapter(Map<GasInput, ? extends SolarNeutronRecipe> recipes) {
        super(recipes);
    }

    @Override protected CloudworksRecipeBatch describe(SolarNeutronRecipe recipe) {
        return new CloudworksRecipeBatch().requireSunlight()
              .gas(recipe.getInput().ingredient, recipe.getInput().ingredient.amount).output(recipe.getOutput().output);
    }
}
