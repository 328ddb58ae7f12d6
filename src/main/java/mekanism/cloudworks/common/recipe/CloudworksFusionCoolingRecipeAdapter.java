/*
 * Describes a Fusion Reactor coolant recipe as a batch with one fluid input and one output, after
 * the constructor passes the fluid-keyed recipe map to the shared native adapter base.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.FluidInput;
import mekanism.common.recipe.machines.FusionCoolingRecipe;
import mekanism.common.recipe.outputs.FluidOutput;

/** Maps Mekanism's fluid/fluid Fusion Reactor coolant recipes. */
public final class CloudworksFusionCoolingRecipeAdapter
      extends CloudworksNativeRecipeAdapter<FusionCoolingRecipe> {

    public CloudworksFusionCoolingRecipeAdapter(Map<FluidInput, ? extends FusionCoolingRecipe> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(FusionCoolingRecipe recipe) {
        // The fluid ingredient is passed on its own, with no separate amount argument.
        return new CloudworksRecipeBatch()
              .fluid(recipe.getInput().ingredient).output(recipe.getOutput().output);
    }
}
