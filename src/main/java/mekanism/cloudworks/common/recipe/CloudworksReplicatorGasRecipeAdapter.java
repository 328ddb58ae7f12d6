/*
 * Converts replicator gas recipes into batch descriptions, using the input gas as a "gas_template"
 * and consuming the uu gas at its stack amount under "gas_input", plus the recipe's output and
 * extra energy.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.ChemicalGasInput;
import mekanism.common.recipe.machines.ReplicatorGasStackRecipe;
import mekanism.common.recipe.outputs.GasOutput;

public final class CloudworksReplicatorGasRecipeAdapter extends CloudworksNativeRecipeAdapter<ReplicatorGasStackRecipe> {
    public CloudworksReplicatorGasRecipeAdapter(Map<ChemicalGasInput, ? extends ReplicatorGasStackRecipe> recipes) {
        super(recipes);
    }

    @Override protected CloudworksRecipeBatch describe(ReplicatorGasStackRecipe recipe) {
        return new CloudworksRecipeBatch().template(recipe.getInput().input, "gas_template")
              .gas(recipe.getInput().uu, recipe.getInput().uu.amount, "gas_input").output(recipe.getOutput().output).extraEnergy(recipe.extraEnergy);
    }

    /**
     * Ignores the fallback and returns the recipe's own tick count.
     */
    @Override protected int duration(ReplicatorGasStackRecipe recipe, int fallback) {
        return recipe.ticks;
    }
}
