/*
 * Converts fluid-to-two-gas separator recipes into batch descriptions, consuming the input fluid
 * and producing left and right gas outputs under separate keys. Duration is not overridden here,
 * so the base adapter decides it.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.FluidInput;
import mekanism.common.recipe.machines.SeparatorRecipe;
import mekanism.common.recipe.outputs.ChemicalPairOutput;

public final class CloudworksSeparatorRecipeAdapter extends CloudworksNativeRecipeAdapter<SeparatorRecipe> {
    /**
     * When false, describe reports zero extra energy instead of the recipe's energyUsage.
     */
    private final boolean useRecipeEnergy;

    /**
     * Defaults to ignoring the recipe's energy usage.
     */
    public CloudworksSeparatorRecipeAdapter(Map<FluidInput, ? extends SeparatorRecipe> recipes) {
        this(recipes, false);
    }

    public CloudworksSeparatorRecipeAdapter(Map<FluidInput, ? extends SeparatorRecipe> recipes, boolean useRecipeEnergy) {
        super(recipes);
        this.useRecipeEnergy = useRecipeEnergy;
    }

    @Override protected CloudworksRecipeBatch describe(SeparatorRecipe recipe) {
        return new CloudworksRecipeBatch().fluid(recipe.getInput().ingredient).output(recipe.getOutput().leftGas, "gas_output_left")
              .output(recipe.getOutput().rightGas, "gas_output_right").extraEnergy(useRecipeEnergy ? recipe.energyUsage : 0D);
    }
}
