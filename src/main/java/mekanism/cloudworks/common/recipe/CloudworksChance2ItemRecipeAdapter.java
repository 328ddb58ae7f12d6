/*
 * Freezes two-output chance recipes into specs. Each spec takes one item and gives the recipe's
 * maximum primary output with its primary chance; only the primary output is described. When
 * fallback is on, one more spec accepts any item and yields the recycler default output at a fixed
 * chance. The result is read-only and follows the map's iteration order.
 */
package mekanism.cloudworks.common.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.machines.Chance2MachineRecipe;
import mekanism.common.recipe.machines.RecyclerRecipe;
import mekanism.common.recipe.outputs.ChanceOutput2;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

public final class CloudworksChance2ItemRecipeAdapter implements CloudworksMachineAdapter {

    private final Map<ItemStackInput, ? extends Chance2MachineRecipe<?>> recipes;
    /**
     * When true, freeze adds a catch-all spec after the recipe specs.
     */
    private final boolean fallback;

    public CloudworksChance2ItemRecipeAdapter(
            final Map<ItemStackInput, ? extends Chance2MachineRecipe<?>> recipes) {
        this(recipes, false);
    }

    public CloudworksChance2ItemRecipeAdapter(
            final Map<ItemStackInput, ? extends Chance2MachineRecipe<?>> recipes,
            final boolean fallback) {
        this.recipes = Objects.requireNonNull(recipes);
        this.fallback = fallback;
    }

    @Override
    public List<CloudworksRecipeSpec> freeze(final CloudworksMachineRegistration registration) {
        final List<CloudworksRecipeSpec> result = new ArrayList<>();
        for (final Chance2MachineRecipe<?> recipe : this.recipes.values()) {
            // Each id is "recycler_" plus the current list size, so ids count up from "recycler_0"
            // in map iteration order. They can change if that order changes.
            result.add(new CloudworksRecipeBatch()
                    .item(recipe.getInput().ingredient)
                    .chanceOutput(recipe.getOutput().getMaxPrimaryOutput(),
                            recipe.getOutput().primaryChance)
                    .specification("recycler_" + result.size(), 0));
        }
        if (this.fallback) {
            ItemStack fallbackOutput = RecyclerRecipe.DEFAULT_OUTPUT.func_77946_l();
            // When the default output's item has no registry name, a new stack of
            // Items.field_151121_aF is used instead.
            if (fallbackOutput.func_77973_b().getRegistryName() == null) {
                fallbackOutput = new ItemStack(Items.field_151121_aF);
            }
            // The fallback is added after every recipe spec. Its id "recycler_fallback" cannot
            // clash with the numbered ids.
            result.add(new CloudworksRecipeBatch().anyItem()
                    .chanceOutput(fallbackOutput, 0.1666666716337204)
                    .specification("recycler_fallback", 0));
        }
        return Collections.unmodifiableList(result);
    }
}
