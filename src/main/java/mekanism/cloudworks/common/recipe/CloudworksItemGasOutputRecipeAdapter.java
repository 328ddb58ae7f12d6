/*
 * Describes oxidation recipes as a batch that takes a single item and produces a gas.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.api.gas.GasStack;
import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.machines.OxidationRecipe;
import mekanism.common.recipe.outputs.GasOutput;

public final class CloudworksItemGasOutputRecipeAdapter extends CloudworksNativeRecipeAdapter<OxidationRecipe> {
    public CloudworksItemGasOutputRecipeAdapter(Map<ItemStackInput, ? extends OxidationRecipe> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(OxidationRecipe recipe) {
        GasStack output = recipe.getOutput().output.copy();
        // The item input gets no tag, and the gas output is the copy taken above rather than the
        // recipe's own field.
        return new CloudworksRecipeBatch().item(recipe.getInput().ingredient).output(output);
    }
}
