/*
 * Describes chance machine recipes as one item input and, when the recipe has one, its main
 * output. A chance output is always added, using the maximum secondary output and the secondary
 * chance.
 */
package mekanism.cloudworks.common.recipe;

import java.util.Map;

import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.machines.ChanceMachineRecipe;
import mekanism.common.recipe.outputs.ChanceOutput;

public final class CloudworksChanceItemRecipeAdapter
        extends CloudworksNativeRecipeAdapter<ChanceMachineRecipe<?>> {

    public CloudworksChanceItemRecipeAdapter(
            final Map<ItemStackInput, ? extends ChanceMachineRecipe<?>> recipes) {
        super(recipes);
    }

    @Override
    protected CloudworksRecipeBatch describe(final ChanceMachineRecipe<?> recipe) {
        final ChanceOutput output = recipe.getOutput();
        final CloudworksRecipeBatch batch = new CloudworksRecipeBatch()
                .item(recipe.getInput().ingredient);
        // Without a primary output the batch gets only the chance output.
        if (output.hasPrimary()) {
            batch.output(output.getMainOutput());
        }
        return batch.chanceOutput(output.getMaxSecondaryOutput(), output.secondaryChance);
    }
}
