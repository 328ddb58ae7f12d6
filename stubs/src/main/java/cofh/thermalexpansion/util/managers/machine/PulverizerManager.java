// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.machine.PulverizerManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.machine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cofh.core.inventory.ComparableItemStack;

import net.minecraft.item.ItemStack;

/** Pulverizer recipes, holding what is added. */
public final class PulverizerManager {

    private static final List<PulverizerRecipe> RECIPES = new ArrayList<>();
    private static final Set<ComparableItemStack> ORES = new HashSet<>();

    private PulverizerManager() {
    }

    public static PulverizerRecipe[] getRecipeList() {
        return RECIPES.toArray(new PulverizerRecipe[0]);
    }

    public static PulverizerRecipe addRecipe(int energy, ItemStack input, ItemStack primaryOutput) {
        return addRecipe(energy, input, primaryOutput, ItemStack.field_190927_a, 0);
    }

    /**
     * Thermal Expansion returns null for an empty input or output, for energy of zero or less, or
     * for an input that already has a recipe, but this stub adds every call as given.
     */
    public static PulverizerRecipe addRecipe(int energy, ItemStack input, ItemStack primaryOutput, ItemStack secondaryOutput,
          int secondaryChance) {
        PulverizerRecipe recipe = new PulverizerRecipe(input, primaryOutput, secondaryOutput, secondaryChance, energy);
        RECIPES.add(recipe);
        return recipe;
    }

    /** Marks an input as ore (what the petrotheum augment boosts). */
    public static void addOre(ItemStack stack) {
        ORES.add(new ComparableItemStack(stack));
    }

    public static boolean isOre(ItemStack stack) {
        return stack != null && !stack.func_190926_b() && ORES.contains(new ComparableItemStack(stack));
    }

    public static void clear() {
        RECIPES.clear();
        ORES.clear();
    }

    private static ItemStack copy(ItemStack stack) {
        return stack == null || stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l();
    }

    public static class PulverizerRecipe {

        final ItemStack input;
        final ItemStack primaryOutput;
        final ItemStack secondaryOutput;
        final int secondaryChance;
        final int energy;

        PulverizerRecipe(ItemStack input, ItemStack primaryOutput, ItemStack secondaryOutput, int secondaryChance, int energy) {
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
