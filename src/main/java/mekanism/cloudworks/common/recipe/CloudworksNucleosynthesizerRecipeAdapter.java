/*
 * Describes nucleosynthesizer recipes as an item plus a gas in, an item out, and the recipe's
 * extra energy. The duration comes from the recipe rather than the base adapter's fallback.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.NucleosynthesizerInput;
import mekanism.common.recipe.machines.NucleosynthesizerRecipe;
import mekanism.common.recipe.outputs.ItemStackOutput;

public final class CloudworksNucleosynthesizerRecipeAdapter extends
      CloudworksNativeRecipeAdapter<NucleosynthesizerRecipe> {
    public CloudworksNucleosynthesizerRecipeAdapter(
          Map<NucleosynthesizerInput, ? extends NucleosynthesizerRecipe> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(NucleosynthesizerRecipe recipe) {
        return new CloudworksRecipeBatch()
              .item(recipe.getInput().getSolid())
              .gas(recipe.getInput().getGas(), recipe.getInput().getGas().amount)
              .output(recipe.getOutput().output)
              .extraEnergy(recipe.extraEnergy);
    }

    @Override
    protected int duration(NucleosynthesizerRecipe recipe, int fallback) {
        // The fallback is ignored, so the recipe's ticks value is used as it stands.
        return recipe.ticks;
    }
}
