/*
 * Converts thermal evaporation recipes into batch descriptions that consume one input fluid and
 * produce one output fluid, setting no energy, sunlight requirement or custom duration.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.FluidInput;
import mekanism.common.recipe.machines.ThermalEvaporationRecipe;
import mekanism.common.recipe.outputs.FluidOutput;

public final class CloudworksThermalEvaporationRecipeAdapter extends CloudworksNativeRecipeAdapter<ThermalEvaporationRecipe> {
    public CloudworksThermalEvaporationRecipeAdapter(Map<FluidInput, ? extends ThermalEvaporationRecipe> recipes) {
        super(recipes);
    }

    @Override protected CloudworksRecipeBatch describe(ThermalEvaporationRecipe recipe) {
        return new CloudworksRecipeBatch().fluid(recipe.getInput().ingredient).output(recipe.getOutput().output);
    }
}
