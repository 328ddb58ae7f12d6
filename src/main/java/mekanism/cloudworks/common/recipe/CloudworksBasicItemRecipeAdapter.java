/*
 * Turns each Basic-family machine recipe, keyed by item input, into a batch of one item ingredient
 * and one item output; the recipe map goes to the parent adapter.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.machines.BasicMachineRecipe;

/** Audited Basic-family item-to-item recipe. */
public final class CloudworksBasicItemRecipeAdapter extends CloudworksNativeRecipeAdapter<BasicMachineRecipe<?>> {

    public CloudworksBasicItemRecipeAdapter(Map<ItemStackInput, ? extends BasicMachineRecipe<?>> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(BasicMachineRecipe<?> recipe) {
        // The batch takes its item from the input's ingredient and its output from the recipe's
        // output stack.
        return new CloudworksRecipeBatch().item(recipe.getInput().ingredient)
                .output(recipe.getOutput().output);
    }
}
