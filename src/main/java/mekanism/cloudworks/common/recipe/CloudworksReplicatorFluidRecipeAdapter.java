/*
 * Converts replicator fluid recipes into batch descriptions: the gas ingredient is consumed at its
 * own stack amount, the fluid acts only as a "fluid_template", and the recipe's output and extra
 * energy are copied across.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.GasAndFluidInput;
import mekanism.common.recipe.machines.ReplicatorFluidStackRecipe;
import mekanism.common.recipe.outputs.FluidOutput;

public final class CloudworksReplicatorFluidRecipeAdapter extends CloudworksNativeRecipeAdapter<ReplicatorFluidStackRecipe> {
    public CloudworksReplicatorFluidRecipeAdapter(Map<GasAndFluidInput, ? extends ReplicatorFluidStackRecipe> recipes) {
        super(recipes);
    }

    @Override protected CloudworksRecipeBatch describe(ReplicatorFluidStackRecipe recipe) {
        return new CloudworksRecipeBatch().gas(recipe.getInput().ingredientGas, recipe.getInput().ingredientGas.amount, "gas_input")
              .template(recipe.getInput().ingredientFluid, "fluid_template").output(recipe.getOutput().output).extraEnergy(recipe.extraEnergy);
    }

    /**
     * The fallback is ignored, so the batch always runs for the recipe's own tick count.
     */
    @Override protected int duration(ReplicatorFluidStackRecipe recipe, int fallback) {
        return recipe.ticks;
    }
}
