/*
 * Hands double-machine recipes, keyed by their two-item input, to the shared native adapter and
 * describes each one as a batch.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.DoubleMachineInput;
import mekanism.common.recipe.machines.DoubleMachineRecipe;

public final class CloudworksDoubleItemRecipeAdapter extends CloudworksNativeRecipeAdapter<DoubleMachineRecipe<?>> {

    public CloudworksDoubleItemRecipeAdapter(Map<DoubleMachineInput, ? extends DoubleMachineRecipe<?>> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(DoubleMachineRecipe<?> recipe) {
        // Labels the main stack item_input and the extra stack extra_item_input, in that order,
        // then adds the recipe's output.
        return new CloudworksRecipeBatch()
            .item(recipe.getInput().itemStack, "item_input")
            .item(recipe.getInput().extraStack, "extra_item_input")
            .output(recipe.getOutput().output);
    }
}
