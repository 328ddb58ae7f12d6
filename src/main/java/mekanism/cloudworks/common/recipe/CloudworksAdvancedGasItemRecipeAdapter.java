/*
 * Turns advanced machine recipes into batches of one item input, one gas input and one item
 * output, with the gas quantity scaled up for a whole operation.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.AdvancedMachineInput;
import mekanism.common.recipe.machines.AdvancedMachineRecipe;
import mekanism.common.recipe.outputs.ItemStackOutput;

public final class CloudworksAdvancedGasItemRecipeAdapter extends CloudworksNativeRecipeAdapter<AdvancedMachineRecipe<?>> {

    public CloudworksAdvancedGasItemRecipeAdapter(final Map<AdvancedMachineInput, ? extends AdvancedMachineRecipe<?>> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(final AdvancedMachineRecipe<?> recipe) {
        // The gas quantity is 200 times the recipe's gas amount. The multiplication is done in
        // long, so a large amount cannot overflow int; for example, an amount of 3 gives 600.
        return new CloudworksRecipeBatch().secondaryGasInputs()
                .item(recipe.getItemInput())
                .gas(recipe.getGasInput(), 200L * recipe.getGasInput().amount)
                .output(recipe.getOutput().output);
    }
}
