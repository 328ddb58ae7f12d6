/*
 * Converts replicator item recipes into batch descriptions: the solid input becomes an
 * "item_template", the input gas is consumed at its stack amount, and the output and extra energy
 * come straight from the recipe.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.NucleosynthesizerInput;
import mekanism.common.recipe.machines.ReplicatorItemStackRecipe;
import mekanism.common.recipe.outputs.ItemStackOutput;

public final class CloudworksReplicatorItemRecipeAdapter extends CloudworksNativeRecipeAdapter<ReplicatorItemStackRecipe> {
    public CloudworksReplicatorItemRecipeAdapter(Map<NucleosynthesizerInput, ? extends ReplicatorItemStackRecipe> recipes) {
        super(recipes);
    }

    @Override protected CloudworksRecipeBatch describe(ReplicatorItemStackRecipe recipe) {
        return new CloudworksRecipeBatch().template(recipe.getInput().getSolid(), "item_template")
              .gas(recipe.getInput().getGas(), recipe.getInput().getGas().amount, "gas_input").output(recipe.getOutput().output)
              .extraEnergy(recipe.extraEnergy);
    }

    /**
     * Returns recipe.ticks regardless of the fallback, so the tick count stored in the recipe
     * passes through unchanged.
     */
    @Override protected int duration(ReplicatorItemStackRecipe recipe, int fallback) {
        return recipe.ticks;
    }
}
