/*
 * Describes dissolution recipes as one item input and one gas input producing the recipe's gas
 * output. The gas quantity for an operation is 100 times the recipe's gas amount.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.machines.DissolutionRecipe;
import mekanism.common.recipe.outputs.GasOutput;

public final class CloudworksDissolutionRecipeAdapter
        extends CloudworksNativeRecipeAdapter<DissolutionRecipe> {

    public CloudworksDissolutionRecipeAdapter(
            final Map<ItemStackInput, ? extends DissolutionRecipe> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(final DissolutionRecipe recipe) {
        // The multiplication is done in long; for example, an amount of 2 gives 200.
        return new CloudworksRecipeBatch().secondaryGasInputs()
                .item(recipe.getItemInput())
                .gas(recipe.getGasInput(), 100L * recipe.getGasInput().amount)
                .output(recipe.getOutput().output);
    }
}
