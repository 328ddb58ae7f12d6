/*
 * Hands chemical infuser recipes, keyed by their gas-pair input, to the shared native adapter and
 * describes each one as a batch.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.ChemicalPairInput;
import mekanism.common.recipe.machines.ChemicalInfuserRecipe;

public final class CloudworksChemicalPairRecipeAdapter extends CloudworksNativeRecipeAdapter<ChemicalInfuserRecipe> {

    public CloudworksChemicalPairRecipeAdapter(Map<ChemicalPairInput, ? extends ChemicalInfuserRecipe> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(ChemicalInfuserRecipe recipe) {
        // Adds the left gas before the right, each with its own stack amount, then the recipe's
        // output.
        return new CloudworksRecipeBatch()
            .gas(recipe.getInput().leftGas, recipe.getInput().leftGas.amount)
            .gas(recipe.getInput().rightGas, recipe.getInput().rightGas.amount)
            .output(recipe.getOutput().output);
    }
}
