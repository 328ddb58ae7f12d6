/*
 * Turns each metallurgic infuser recipe into a batch of one item input, one infuse requirement and
 * one item output, leaving the rest to the shared base adapter.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.InfusionInput;
import mekanism.common.recipe.machines.MetallurgicInfuserRecipe;
import mekanism.common.recipe.outputs.ItemStackOutput;

public final class CloudworksInfuserRecipeAdapter extends CloudworksNativeRecipeAdapter<MetallurgicInfuserRecipe> {
    public CloudworksInfuserRecipeAdapter(Map<InfusionInput, ? extends MetallurgicInfuserRecipe> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(MetallurgicInfuserRecipe recipe) {
        // The item input carries the tag "item_input", and the infuse type and amount come
        // straight from the recipe input.
        return new CloudworksRecipeBatch()
              .item(recipe.getInput().inputStack, "item_input")
              .infuse(recipe.getInput().infuse)
              .output(recipe.getOutput().output);
    }
}
