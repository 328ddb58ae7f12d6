// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.SawmillManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;

/** Sawmill recipes, holding what is added. */
public final class SawmillManager {

    private static final List<SawmillRecipe> RECIPES = new ArrayList<>();

    private SawmillManager() {
    }

    public static SawmillRecipe[] getRecipeList() {
        return RECIPES.toArray(new SawmillRecipe[0]);
    }

    public static SawmillRecipe addRecipe(int energy, ItemStack input, ItemStack primaryOutput) {
        return addRecipe(energy, input, primaryOutput, ItemStack.field_190927_a, 0);
    }

    /**
     * Unlike Thermal Expansion, which returns null for an empty input or output or for an input
     * that already has a recipe, this stub never checks its arguments and appends every call, so a
     * second recipe for the same input is kept beside the first.
     */
    public static SawmillRecipe addRecipe(int energy, ItemStack input, ItemStack primaryOutput, ItemStack secondaryOutput,
          int secondaryChance) {
        SawmillRecipe recipe = new SawmillRecipe(input, primaryOutput, secondaryOutput, secondaryChance, energy);
        RECIPES.add(recipe);
        return recipe;
    }

    public static void clear() {
        RECIPES.clear();
    }

    private static ItemStack copy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    public static class SawmillRecipe {

        final ItemStack input;
        final ItemStack primaryOutput;
        final ItemStack secondaryOutput;
        final int secondaryChance;
        final int energy;

        SawmillRecipe(ItemStack input, ItemStack primaryOutput, ItemStack secondaryOutput, int secondaryChance, int energy) {
            this.input = copy(input);
            this.primaryOutput = copy(primaryOutput);
            this.secondaryOutput = copy(secondaryOutput);
            this.secondaryChance = secondaryChance;
            this.energy = energy;
        }

        public ItemStack getInput() {
            return input;
        }

        public ItemStack getPrimaryOutput() {
            return primaryOutput;
        }

        public ItemStack getSecondaryOutput() {
            return secondaryOutput;
        }

        public int getSecondaryOutputChance() {
            return secondaryChance;
        }

        public int getEnergy() {
            return energy;
        }
    }
}
